/*
 * Deletes a match through deleteMatchEverywhere, then runs the caller's callback.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.runtime.MutableState

import com.pellevan.backgammonplyground.PlyGroundApp

/** Delete the match everywhere, then notify the caller. */
private suspend fun DeleteMatchAndNotify(app: PlyGroundApp, matchId: Long, onDeleted: () -> Unit, errors: MutableState<Boolean>) {
    // errors.value is read once here; onDeleted runs only if this returns normally.
    deleteMatchEverywhere(app, matchId, errors.value)
    onDeleted()
}
