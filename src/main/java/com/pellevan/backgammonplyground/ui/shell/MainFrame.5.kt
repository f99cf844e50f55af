/*
 * Builds the shell's toolbar and status bar as Compose content. The toolbar measures its full
 * width and hands that scope to toolbarBoxContent. The status bar is one 28dp row: a message takes
 * the leftover width, followed by a StatusEntry for each status item. It can add two more entries:
 * folder re-analysis progress and a count of remaining background analysis. Every value is read
 * from State objects, so the row recomposes when any of them changes.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.ui.game.GameUiState
import com.pellevan.backgammonplyground.ui.game.GameViewModel
import com.pellevan.backgammonplyground.ui.positions.FolderAnalysis

// --------------------- toolbar ---------------------

@Composable
private fun ToolbarContent(shell: ShellState, cmds: CommandBoard) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Passing the BoxWithConstraints scope lets toolbarBoxContent lay out against the measured
        // width.
        toolbarBoxContent(shell, cmds, this)
    }
}

// --------------------- status bar ---------------------

@Composable
private fun StatusBarContent(
    status: StatusBoard,
    messageDelegate: MutableState<String>,
    folderDelegate: State<FolderAnalysis.Progress?>,
    gameDelegate: State<GameUiState>,
    gameVm: GameViewModel,
) {
    Row(
        Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val message = messageDelegate.value
        // weight(1f) gives the message whatever width the entries leave, and ellipsis on a single
        // line keeps the row at its fixed height.
        Text(
            text = message ?: "",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
        status.items.forEach { item -> StatusEntry(item.text, item.progress, item.onStop) }
        // coerceAtLeast(1) stops a zero total from dividing by zero: 3 of 12 gives 0.25, and 0 of
        // 0 gives 0.
        folderDelegate.value?.let { p ->
            StatusEntry(
                "Analyzing “${p.folder}” again: ${p.done} of ${p.total}",
                p.done.toFloat() / p.total.coerceAtLeast(1),
                onStop = remember { { FolderAnalysis.stop() } },
            )
        }
        if (gameDelegate.value.analysisLeft > 0) {
            val match = gameDelegate.value.match
            // The id comes from the live match, or else from the finished game's match; with
            // neither, the entry offers no stop action.
            val n = if (match != null) match.id else gameDelegate.value.gameOver?.matchId
            // Keying remember on gameVm and n rebuilds the stop lambda only when either one
            // changes.
            StatusEntry(
                "Background analysis: ${gameDelegate.value.analysisLeft} left",
                null,
                if (n != null) remember(gameVm, n) { { gameVm.stopAnalysis(n) } } else null,
            )
        }
    }
}
