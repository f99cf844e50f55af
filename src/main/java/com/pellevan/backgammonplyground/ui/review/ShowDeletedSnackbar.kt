package com.pellevan.backgammonplyground.ui.review

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

/** Shows the "Deleted from New errors" snackbar with an "Undo" action. Returns
 *  [SnackbarResult.ActionPerformed] if Undo was tapped, [SnackbarResult.Dismissed] otherwise. */
internal suspend fun SnackbarHostState.showDeletedSnackbar(): SnackbarResult = showSnackbar(
    message = "Deleted from New errors",
    actionLabel = "Undo",
    withDismissAction = true,
    duration = SnackbarDuration.Indefinite,                                       // no auto-dismiss
)
