/*
 * Copies a four-entry level list into settings in one update, by position: checker play,
 * candidates, rollout, then cube; then logs.
 */
package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.MoveFilter

/** Apply a recommended level set to settings. */
internal suspend fun applyRecommendation(app: PlyGroundApp, rec: List<Depth>) {
    app.settings.update {
        // Needs at least four entries or indexing throws; the move filter changes only when entry
        // 0 searches deeper than one ply.
        it.copy(
            checkerPlay = rec[0].plies,
            moveFilter = if (rec[0].plies > 1) rec[0].filter else it.moveFilter,
            checkerCandidates = rec[1].plies,
            checkerSelective = rec[1].filter == MoveFilter.FAST,
            rolloutDepth = rec[2].code,
            cubeDepth = rec[3].code,
        )
    }
    AppLog.i("Speed test recommendation applied")
}
