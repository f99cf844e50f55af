/*
 * Records an answer for a saved position, reloads that position from the store into the shown
 * detail state, and bumps the refresh counter. It then passes the same state, scope and answer on
 * to deepen.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.data.SavedPosition

import kotlinx.coroutines.CoroutineScope

internal suspend fun playAndRefresh(
    app: PlyGroundApp,
    cur: SavedPosition,
    ans: MyAnswer,
    detail: MutableState<SavedPosition?>,
    refresh: MutableIntState,
    analyzing: MutableState<Boolean>,
    scope: CoroutineScope,
    setId: Long?,
) {
    app.positions.setPlayed(cur.id, ans)
    // Reads back from the store after setPlayed, so detail holds the stored record rather than
    // cur.
    detail.value = app.positions.position(cur.id)
    refresh.intValue += 1
    deepen(detail, analyzing, scope, app, setId, refresh, ans)
}
