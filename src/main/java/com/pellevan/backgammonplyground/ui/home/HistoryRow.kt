/*
 * Draws one match of the Match Library as a table row, one cell per LibraryColumn, with the
 * analysis still running on it shown beside the match. A press selects the row (ctrl and shift
 * extend the selection), a double click opens it and a right click opens its menu, whose items
 * hand off to the callbacks the row is given.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.core.Opponent
import com.pellevan.backgammonplyground.data.LibraryView
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.ui.components.rowPointer
import com.pellevan.backgammonplyground.ui.game.AnalysisProgress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One library row; the unfinished match (status 0) opens in the game, the others in their summary. */
@Composable
internal fun HistoryRow(
    m: MatchEntity,
    selected: Boolean,
    onPress: (ctrl: Boolean, shift: Boolean) -> Unit,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
    onReanalyze: () -> Unit,
    onSummary: () -> Unit,
    onReview: () -> Unit,
    onRematch: () -> Unit,
    progress: AnalysisProgress?,
    onQuiz: () -> Unit,
    onFavourite: () -> Unit,
    onStats: () -> Unit,
    onAddErrors: () -> Unit,
) {
    var menu by remember { mutableStateOf(false) }
    val inPlay = m.status == 0
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
                .rowPointer(onPress, onOpen = if (inPlay) onOpen else onSummary, onMenu = { menu = true })
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (c in LibraryColumn.entries) {
                Box(cellModifier(c), contentAlignment = Alignment.CenterStart) {
                    when (c) {
                        // Without the touch-size padding the checkbox keeps the rows compact.
                        LibraryColumn.STATS -> CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                            Checkbox(m.inStats, onCheckedChange = { onStats() })
                        }
                        else -> Text(
                            cellText(c, m, progress),
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // Each item closes the menu before its action runs.
            val close = { menu = false }
            if (inPlay) MenuItem("Continue in the game", close, onOpen)
            MenuItem("Summary", close, onSummary)
            MenuItem("Review", close, onReview)
            MenuItem("Quiz", close, onQuiz)
            MenuItem("Analyze", close, onReanalyze)
            // An imported match's opponent is a person, so there is no computer to play again.
            if (Opponent.importedName(m.cpuLevel) == null) MenuItem("Rematch", close, onRematch)
            MenuItem("Add errors to My positions", close, onAddErrors)
            MenuItem(if (m.favourite) "Remove from favourites" else "Add to favourites", close, onFavourite)
            MenuItem(if (m.inStats) "Leave out of statistics" else "Count in statistics", close, onStats)
            // The unfinished match is deleted from the game, not from here.
            if (!inPlay) MenuItem("Delete…", close, onDelete)
        }
    }
}

@Composable
private fun MenuItem(text: String, close: () -> Unit, action: () -> Unit) {
    DropdownMenuItem(text = { Text(text) }, onClick = { close(); action() })
}

/** The library's column header, the titles over the cells of [HistoryRow]. */
@Composable
internal fun HistoryHeader() {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        for (c in LibraryColumn.entries) {
            Box(cellModifier(c)) {
                Text(c.title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** A column with a width keeps it; MATCH takes the space left. */
@Composable
private fun RowScope.cellModifier(c: LibraryColumn): Modifier =
    c.width?.let { Modifier.width(it.dp) } ?: Modifier.weight(1f)

internal val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)

/** The text of one cell; the STATS cell is a checkbox instead. */
private fun cellText(c: LibraryColumn, m: MatchEntity, progress: AnalysisProgress?): String = when (c) {
    LibraryColumn.DATE -> (if (m.favourite) "★ " else "") + dateFormat.format(Date(m.startedAt))
    LibraryColumn.MATCH -> (if (m.length == 0) "Unlimited session" else "${m.length}-point match") +
        (progress?.let { " · analyzing ${it.total - it.left} of ${it.total}" } ?: "")
    LibraryColumn.OPPONENT -> Opponent.name(m.cpuLevel)
    LibraryColumn.RESULT -> LibraryView.outcome(m)?.label ?: if (m.status == 0) "In play" else "Unfinished"
    LibraryColumn.SCORE -> "${m.humanScore}–${m.cpuScore}"
    LibraryColumn.GAMES -> m.games.toString()
    LibraryColumn.PR -> LibraryView.pr(m.humanPerformance)?.let { String.format(Locale.US, "%.1f", it) } ?: "–"
    LibraryColumn.STATS -> ""
}
