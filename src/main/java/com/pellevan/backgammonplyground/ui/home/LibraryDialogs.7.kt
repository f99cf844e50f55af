/*
 * Small composable pieces for the home screen's library dialogs: the add-errors dialog's buttons
 * and texts, a filter close button, and wrappers that forward to AddErrorsDialog and
 * MatchesImportDialog. Both confirm buttons call addErrorsDialogAdd with the same inputs and
 * differ only in the final boolean. Labels come from s with fixed indices, and the only state is
 * the remembered click lambdas.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.MatchFileRead

/**
 * Confirm buttons of the add-errors dialog: the first adds the errors to no folder, the second
 * sorts them into folders.
 */
@Composable private fun addErrorsRowContent(onDismiss: () -> Unit, app: PlyGroundApp, errors: List<SavedBlunder>, onAdded: () -> Unit) { Row(verticalAlignment = Alignment.Top) { TextButton(onClick = remember(onDismiss, app, errors, onAdded) { { addErrorsDialogAdd(onDismiss, app, errors, onAdded, false) } }) { Text(s(3)) }
                    // Each remember is keyed on all four inputs, so a new errors list or callback
                    // rebuilds the click lambda instead of keeping a stale one.
                    TextButton(onClick = remember(onDismiss, app, errors, onAdded) { { addErrorsDialogAdd(onDismiss, app, errors, onAdded, true) } }) { Text(s(3)) } } }

/** Dismiss button of the add-errors dialog. */
@Composable private fun addErrorsCancelButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(s(4)) }
}

/**
 * Example: n = 1 gives "Add 1 error to My positions", while n = 0 or 3 adds the plural s.
 */
@Composable private fun addErrorsCountText(n: Int) { Text("Add " + n + " error" + (if (n == 1) "" else "s") + " to My positions") }

/**
 * The counts are only printed here, so checker 2 and cube 1 read "Checker (2) and Cube (1)".
 */
@Composable private fun addErrorsMessageText(checker: Int, cube: Int) { Text("Sort them into the Checker (" + checker + ") and Cube (" + cube + ") folders, or add them to no folder? Missing folders are made. Positions already there are skipped; each one keeps its labels. Added errors leave New errors.") }

@Composable private fun addErrorsDialog(app: PlyGroundApp, errors: List<SavedBlunder>, onDismiss: () -> Unit, onAdded: () -> Unit) { AddErrorsDialog(app, errors, onDismiss, onAdded) }

@Composable private fun libraryFilterCloseButton(onDismiss: () -> Unit) {
                                                                    TextButton(onClick = onDismiss) { Text(s(9)) }
                                                                                                   }
/**
 * Forwards every argument unchanged; onImport receives the chosen name and whether both sides are
 * imported.
 */
@Composable private fun matchesImportDialog(files: List<MatchFileRead>, names: List<String>, defaultYou: String, onDismiss: () -> Unit, onImport: (String, Boolean) -> Unit) { MatchesImportDialog(files, names, defaultYou, onDismiss, onImport) }
