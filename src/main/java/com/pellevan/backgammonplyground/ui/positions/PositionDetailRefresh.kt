/*
 * Saves an answer for a position, reloads that position into the displayed state and bumps the
 * refresh counter, then hands off to the deepen step.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.data.SavedPosition

import kotlinx.coroutines.CoroutineScope

internal suspend fun positionDetailRefresh(
    app: PlyGroundApp,
    id: Long,
    ans: MyAnswer,
    p: MutableState<SavedPosition?>,
    refresh: MutableIntState,
    deepening: MutableState<Boolean>,
    scope: CoroutineScope,
    setId: Long?,
) {
    app.positions.setAnswer(id, ans)
    // Reloading after setAnswer makes the displayed position reflect the stored answer.
    p.value = app.positions.position(id)
    refresh.intValue++
    deepen(p, deepening, scope, app, setId, refresh, ans)
}
