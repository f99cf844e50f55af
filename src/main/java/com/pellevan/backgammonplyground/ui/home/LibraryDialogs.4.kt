/*
 * Shows the confirmation dialog for importing an already parsed match. PendingMatchImport bundles
 * what the dialog needs: the file name, the rules, the parsed match and any analysis the file
 * carries. MatchImportDialog keeps two choices as local Compose state: which player is the user,
 * and whether all decisions go to New errors. Both choices reach the caller only through onConfirm
 * when Import is pressed, so dismissing the dialog drops them. The closing explanation differs
 * depending on whether the file brought its own analysis.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.core.MatImport
import com.pellevan.backgammonplyground.core.MatchRules
import com.pellevan.backgammonplyground.ui.components.ChipGapH

/**
 * A match about to be imported, waiting for the user to pick which of its players they are.
 * [analyzed] is the file's own analysis, if it carries one.
 */
private data class PendingMatchImport(
    val fileName: String?,
    val rules: MatchRules,
    val match: MatImport.ParsedMatch,
    val analyzed: com.pellevan.backgammonplyground.core.XgImport.AnalyzedMatch?,
)

/**
 * Pick which of a match's players is the user, and whether only their decisions or all of them
 * are added to New errors.
 */
@Composable
private fun MatchImportDialog(
    pending: PendingMatchImport,
    onDismiss: () -> Unit,
    onConfirm: (youIndex: Int, toErrors: Boolean) -> Unit,
) {
    val fileName = pending.fileName
    val r = pending.rules
    val match = pending.match
    /**
     * Index into match.names of the user's player, starting at the first name; it is passed to
     * onConfirm unchanged as youIndex.
     */
    val you = remember { mutableIntStateOf(0) }
    /**
     * False means only the chosen player's decisions are added to New errors, and true means both
     * players' decisions are; this is the toErrors argument of onConfirm.
     */
    val both = remember { mutableStateOf(false) }
    /**
     * Only whether analysis is present matters here; it picks which explanation the closing text
     * gives.
     */
    val analyzed = pending.analyzed != null
    EaDialog(
        title = "Import match",
        onDismiss = onDismiss,
        confirmLabel = "Import",
        onConfirm = { onConfirm(you.intValue, both.value) },
        content = {
            // The body moved to LibraryDialogs.kt, where the dialog that is built draws it.
            MatchImportDialogContent(fileName, r, match, analyzed, you, both)
        },
    )
}
