/*
 * Deepens the checker analysis of one candidate move and saves the updated analysis to the set or
 * positions store. It then clears the busy flag and bumps the refresh counter so the screen
 * redraws.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.Candidate
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.showMessage

/**
 * Deepens the checker analysis of a candidate move of a saved position and
 * stores the result in the set when [setId] is given, otherwise in the
 * positions store. Failures are reported as a message; either way the
 * analyzing flag is cleared and the screen refreshed.
 */
internal suspend fun runDeepenAnalysis(
    app: PlyGroundApp,
    sp: StudyPosition,
    a: PositionAnalysis,
    c: Candidate,
    setId: Long?,
    cur: SavedPosition,
    settings: State<Settings>,
    analyzing: MutableState<Boolean>,
    refresh: MutableIntState,
) {
    // Any exception is caught here, including the one thrown when the position has no dice, so the
    // cleanup lines after this block always run.
    runCatching {
        // Copies the existing analysis with the deepened checker result put in. The cube depth is
        // chosen by whether the match length is above zero.
        val pa =
            a.copy(
                deepenMove(
                    app,
                    null,
                    sp.board,
                    0,
                    sp.ctx(),
                    sp.dice!!,
                    a.checker!!,
                    c.move,
                    settings.value.cubeDepth(sp.setup.matchLength > 0).code,
                ),
            )
        if (setId != null) {
            app.sets.setAnalysis(cur.id, pa)
        } else {
            app.positions.setAnalysis(cur.id, pa)
        }
    }.onFailure { showMessage("Analysis failed: ${it.message}") }
    // Runs after both success and failure, so the analyzing indicator never stays on.
    analyzing.value = false
    refresh.intValue++
}
