/*
 * Shows a snackbar saying a position was removed from My positions, with Undo and dismiss.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/**
 * Indefinite duration keeps it until the user acts; the returned SnackbarResult tells whether Undo
 * was tapped.
 */
internal suspend fun showDeletedSnackbar(snackbar: SnackbarHostState) = snackbar.showSnackbar(
    message = "Deleted from My positions",
    actionLabel = "Undo",
    withDismissAction = true,
    duration = SnackbarDuration.Indefinite,
)
