/*
 * Shows a saved match's summary in a dialog and lets the user delete the match. SavedSummaryDialog
 * loads the match, its per-game summaries and an optional match report. It then renders either the
 * match-wide report or one game's table through SavedGameRows, and GameStepper moves between
 * games. Deleting goes through DeleteMatchDialog, which either passes the checkbox choice to
 * onConfirm or runs deleteMatchEverywhere itself in a coroutine before calling onDeleted.
 * Throughout, performance index 0 is the human player and index 1 the computer, matching the
 * "You"/"Computer" column headers.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.GameResult
import com.pellevan.backgammonplyground.core.GameSummary
import com.pellevan.backgammonplyground.core.Opponent
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.core.WinType
import com.pellevan.backgammonplyground.data.GameEntity
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.data.MatchReport
import com.pellevan.backgammonplyground.ui.components.desktopVerticalScroll
import com.pellevan.backgammonplyground.ui.components.fmt
import com.pellevan.backgammonplyground.ui.game.PerformanceRows
import com.pellevan.backgammonplyground.ui.game.SummaryRow
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Summary of a saved match, plus an optional "Review mistakes" action.
 */
@Composable
fun SavedSummaryDialog(
    app: PlyGroundApp,
    matchId: Long,
    gameNumber: Int?,
    startWithMatch: Boolean,
    onDismiss: () -> Unit,
    onReviewMistakes: ((Int) -> Unit)? = null,
    onDeleted: (() -> Unit)? = null,
    onQuiz: (() -> Unit)? = null,
) {
    // The delete confirmation is drawn on top of this dialog while the flag is set. No onConfirm
    // is passed, so DeleteMatchDialog performs the deletion itself. Cancelling only clears the
    // flag, while a finished delete clears it and then notifies the caller.
    var confirmDelete by remember { mutableStateOf(false) }
    if (confirmDelete) {
        DeleteMatchDialog(app, matchId, { confirmDelete = false }, onDeleted = {
            confirmDelete = false
            onDeleted?.invoke()
        })
    }
    // These states stay null or empty until the effect finishes, so the dialog first shows "No
    // finished games yet." while loading.
    var match by remember { mutableStateOf<MatchEntity?>(null) }
    var games by remember { mutableStateOf<List<Pair<GameEntity, GameSummary>>>(emptyList()) }
    var matchReport by remember { mutableStateOf<MatchReport?>(null) }
    // Keyed on matchId, so the three loads run again if the dialog is reused for another match.
    LaunchedEffect(matchId) {
        match = app.repository.match(matchId)
        games = app.repository.gameSummaries(matchId)
        // Only the report load is wrapped in runCatching; a failure leaves it null, which hides
        // the scope toggle and the match view rather than breaking the dialog.
        matchReport = runCatching { app.repository.matchReport(matchId) }.getOrNull()
    }
    // A local val is needed for smart casts, since the delegated state property cannot be
    // smart-cast after a null check.
    val m = match
    // Which game the breakdown shows: the requested one, else the last.
    // The arrows navigate inside the dialog.
    var shown by remember(games) {
        // Example: with games numbered 1, 2, 3 and gameNumber 2, indexOfFirst gives 1. A null or
        // unknown number gives -1, which falls back to the last index, 2. With no games the result
        // is -1, and keying on games resets it once the list loads.
        mutableStateOf(
            games.indexOfFirst { it.first.number == gameNumber }
                .takeIf { it >= 0 } ?: (games.size - 1))
    }
    // getOrNull turns the -1 of an empty list into null, which the text block treats as nothing to
    // show.
    val game = games.getOrNull(shown)
    // Whole match or just the shown game; starts on the match when the
    // caller asks for it and there is more than one game.
    var scopeMatch by remember(games) { mutableStateOf(startWithMatch && games.size > 1) }
    // This is only computed when a review callback exists. It picks the first game in list order
    // where the human made at least one mistake, and when none qualifies the review button is
    // hidden.
    val firstWithMistakes =
        if (onReviewMistakes != null) games.firstOrNull { it.second.performance[0].mistakes > 0 } else null
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(verticalAlignment = Alignment.Top) {
                // Quiz appears only after the match has loaded and has at least one game.
                if (onQuiz != null && m != null && games.isNotEmpty()) {
                    TextButton(onClick = onQuiz) { Text("Quiz") }
                }
                // Delete needs both the onDeleted callback and a loaded match whose status is
                // non-zero.
                if (onDeleted != null && m != null && m.status != 0) {
                    TextButton(onClick = { confirmDelete = true }) { Text("Delete") }
                }
                TextButton(onClick = onDismiss) {
                    Text(if (onReviewMistakes != null) "Done" else "Close")
                }
            }
        },
        dismissButton = if (onReviewMistakes != null && firstWithMistakes != null) {
            {
                // This passes the game's number, not its index in the list.
                TextButton(onClick = { onReviewMistakes(firstWithMistakes.first.number) }) {
                    Text("Review mistakes")
                }
            }
        } else {
            null
        },
        title = {
            Text(
                if (m == null) {
                    "Summary"
                } else if (m.length == 0) {
                    "Unlimited session"
                } else {
                    "${m.length}-point match"
                },
            )
        },
        text = {
            Column(Modifier.desktopVerticalScroll()) {
                // This covers both the loading phase and a match with no game summaries.
                if (m == null || game == null) {
                    Text("No finished games yet.")
                } else {
                    // The game count here comes from the match record, while the stepper counts
                    // the loaded summaries. A length of 0 selects the "session" wording.
                    Text(
                        "vs ${Opponent.name(m.cpuLevel)} \u00b7 " +
                            "${if (m.length == 0) "session" else "score"}: you ${m.humanScore}, " +
                            "computer ${m.cpuScore} \u00b7 ${m.games} game${if (m.games == 1) "" else "s"}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    if (onReviewMistakes != null) {
                        // Recap of the session's own mistakes.
                        val found = games.sumOf { (_, summary) -> summary.performance[0].mistakes }
                        // This counts only the human's mistakes over every loaded game. Example:
                        // 0, 2 and 1 per game gives found 3 and the plural sentence, a total of 1
                        // uses the singular, and 0 uses the praise line.
                        Text(
                            when (found) {
                                0 -> "No errors or blunders this session. Well played!"
                                1 -> "You made 1 error or blunder this session."
                                else -> "You made $found errors and blunders this session."
                            },
                            style = MaterialTheme.typography.titleSmall,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                    val report = matchReport
                    // The scope toggle needs both more than one game and a loaded report. Without
                    // a report, scopeMatch may still be true, but the checks below then fall back
                    // to the game view.
                    if (games.size > 1 && report != null) {
                        // Only asked when there is something to choose between.
                        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                            // itemShape(0, 2) and itemShape(1, 2) give the left and right segments
                            // of a two-item row their rounded outer corners.
                            SegmentedButton(
                                selected = !scopeMatch,
                                onClick = { scopeMatch = false },
                                shape = SegmentedButtonDefaults.itemShape(0, 2),
                            ) { Text("Game ${game.first.number}", maxLines = 1) }
                            SegmentedButton(
                                selected = scopeMatch,
                                onClick = { scopeMatch = true },
                                shape = SegmentedButtonDefaults.itemShape(1, 2),
                            ) { Text(if (m.length == 0) "Session" else "Match", maxLines = 1) }
                        }
                    }
                    // The stepper is hidden only while the match view is actually shown. It
                    // reappears in game scope, or whenever the report is missing and the game view
                    // is used instead.
                    if (games.size > 1 && (!scopeMatch || report == null)) {
                        // The stepper disables its arrows at both ends, so the index it returns
                        // stays within the games list.
                        GameStepper(game.first.number, shown, games.size) { shown = it }
                    }
                    HorizontalDivider(Modifier.padding(vertical = 6.dp))
                    if (scopeMatch && report != null) {
                        // The whole match, from its report.
                        SummaryRow(
                            if (m.length > 0) "${m.length}-point match" else "Unlimited session",
                            "You", "Computer", true, false,
                        )
                        SummaryRow(
                            "Games won",
                            report.gamesWon[0].toString(),
                            report.gamesWon[1].toString(), false, true,
                        )
                        PerformanceRows(report.human, report.cpu)
                        val eloBefore = report.eloBefore
                        val eloAfter = report.eloAfter
                        // The rating line appears only when the report holds both ratings.
                        if (eloBefore != null && eloAfter != null) {
                            // The sign is written separately using a typographic minus and
                            // abs(shift). For example, 1500 to 1493.5 gives shift -6.5, shown as
                            // minus followed by 6.5, and a zero shift shows "+".
                            val shift = eloAfter - eloBefore
                            Text(
                                "Your FIBS rating: ${fmt(eloBefore, 1)} \u2192 ${fmt(eloAfter, 1)} (" +
                                    (if (shift >= 0) "+" else "\u2212") +
                                    fmt(abs(shift), 1) + ")",
                                Modifier.padding(top = 6.dp),
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    } else {
                        // game is non-null here because of the check at the top of the block.
                        SavedGameRows(game.first, game.second)
                    }
                    Text(
                        "Luck: each player's rolls compared with the average roll in the same position, so both players can be lucky; the net luck shows who was luckier.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        },
    )
}

/**
 * index is the zero-based position in the list and number is the game number shown to the user.
 * Each arrow reports index minus or plus one to onStep. Example: with index 0 and count 3 only the
 * right arrow is enabled, and with index 2 only the left one.
 */
@Composable
fun GameStepper(
    number: Int,
    index: Int,
    count: Int,
    onStep: (Int) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { onStep(index - 1) }, enabled = index > 0) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous game")
        }
        Text(
            "Game $number of $count",
            Modifier.weight(1f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleSmall,
        )
        IconButton(onClick = { onStep(index + 1) }, enabled = index < count - 1) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next game")
        }
    }
}

/** One saved game's table: result line, score row, and the two stat blocks. */
@Composable
fun SavedGameRows(e: GameEntity, s: GameSummary) {
    // The score in parentheses is the score before this game, human first.
    Text(
        "Game ${e.number} " +
            "(${e.scoreBeforeHuman}-${e.scoreBeforeCpu}): " +
            resultText(s.result),
        Modifier.padding(bottom = 4.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
    SummaryRow("Game ${e.number}", "You", "Computer", true, false)
    PerformanceRows(s.performance[0], s.performance[1])
}

/**
 * Builds the result phrase from the winner, win type and points. Example: winner 1, GAMMON, 4
 * points, resigned gives "computer wins a gammon, +4 points (resigned)". byPass only matters for a
 * single game, and "s" is added only when points exceed 1.
 */
private fun resultText(res: GameResult): String {
    val kind = when (res.type) {
        WinType.SINGLE -> if (res.byPass) "by a pass" else "a single game"
        WinType.GAMMON -> "a gammon"
        WinType.BACKGAMMON -> "a backgammon"
    }
    return (if (res.winner == 0) "you win" else "computer wins") + " " + kind + ", +" + res.points + " point" +
        (if (res.points > 1) "s" else "") +
        if (res.resigned) " (resigned)" else ""
}

/**
 * Confirms deleting a match. Its filed errors go with it unless the
 * checkbox, which starts on, is cleared.
 */
@Composable
fun DeleteMatchDialog(
    app: PlyGroundApp,
    matchId: Long,
    onDismiss: () -> Unit,
    onConfirm: ((Boolean) -> Unit)? = null,
    onDeleted: () -> Unit,
) {
    // The scope is tied to this dialog's composition, so a launched deletion is cancelled if the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    var alsoErrors by remember { mutableStateOf(true) }
    // While busy, both buttons are disabled and outside dismissal is ignored, so the dialog cannot
    // close mid-delete.
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    if (onConfirm != null) onConfirm(alsoErrors) else {
                        // When onConfirm is given, the dialog only reports the checkbox value and
                        // never sets busy. Otherwise busy is set before launching, so a second tap
                        // cannot start a second deletion.
                        busy = true
                        scope.launch {
                            deleteMatchEverywhere(app, matchId, alsoErrors)
                            // onDeleted runs only after deleteMatchEverywhere returns.
                            onDeleted()
                        }
                    }
                },
                enabled = !busy,
            ) { Text("Delete") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") }
        },
        title = { Text("Delete this match?") },
        text = {
            Column {
                Text("Its games leave the Match Library, your history and your statistics. This cannot be undone.")
                // A checkbox defaulted on: the filed copies leave with the
                // match.
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp)
                        .toggleable(alsoErrors, role = Role.Checkbox) {
                            // The whole row is toggleable, which makes the label text clickable as
                            // well.
                            alsoErrors = it
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null onCheckedChange leaves all click handling to the row, so one tap
                    // toggles the value only once.
                    Checkbox(alsoErrors, onCheckedChange = null)
                    Text(
                        "Also delete its errors: from New errors, and the positions they made in My positions",
                        Modifier.padding(start = 8.dp),
                    )
                }
            }
        },
    )
}

/** Removes the match; with [errors], also its filed error positions and blunders. */
suspend fun deleteMatchEverywhere(
    app: PlyGroundApp,
    matchId: Long,
    errors: Boolean,
) {
    // With errors false, the filed positions and blunders are left in place and only the match is
    // deleted.
    if (errors) {
        // Only positions of ERROR severity for this match are passed to removeFiled. Both error
        // lookups by matchId run before deleteMatch, while the match is still stored.
        app.positions.removeFiled(app.repository.errorPositions(matchId, Severity.ERROR))
        app.repository.removeBlundersOf(matchId)
    }
    app.repository.deleteMatch(matchId)
}
