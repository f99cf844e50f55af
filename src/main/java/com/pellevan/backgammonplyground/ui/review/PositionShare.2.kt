/*
 * Builds the share and view controls for reviewing a past decision or a study position: chips that
 * switch the board view, placeholders that hold layout space, the board to draw, and the share
 * actions. The past-decision and study overloads of ShareCommands each derive an XGID, a title and
 * analysis lines, then hand them to the general overload. That overload reads the error unit,
 * share chances and live settings, builds a checker palette, and registers commands that either
 * copy text or launch image saves on a remembered coroutine scope. SharePositionItems does the
 * same derivation itself and exposes the actions as dropdown menu items instead of registered
 * commands.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.localApp
import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.PositionIds
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.ui.board.boardColorsFor
import com.pellevan.backgammonplyground.ui.components.PlayedBestBar
import com.pellevan.backgammonplyground.ui.components.chipGapH
import com.pellevan.backgammonplyground.ui.components.chipGapV
import com.pellevan.backgammonplyground.ui.components.localErrorUnit
import com.pellevan.backgammonplyground.ui.components.localScoreAway
import com.pellevan.backgammonplyground.ui.components.localShareChances
import com.pellevan.backgammonplyground.ui.shell.Cmd
import com.pellevan.backgammonplyground.ui.shell.RegisterCommand
import kotlinx.coroutines.launch

/**
 * The review's view chips: board/arrows, before/after, and the optional save and
 * deep-dive actions.
 */
@Composable
fun ReviewViewChips(
    view: ReviewView,
    hasMove: Boolean,
    onPick: (ReviewView) -> Unit,
    onSave: (() -> Unit)?,
    modifier: Modifier = Modifier,
    /** Optional deep-dive action; no chip is shown when null. */
    onDeepDive: (() -> Unit)? = null,
) {
    /** "After" needs a move to apply. */
    val after = view.after && hasMove
    // Positional arguments: chips are spaced by chipGapH and centred horizontally, wrapped rows
    // are spaced by chipGapV, and chips in a row are centred vertically.
    FlowRow(
        modifier,
        Arrangement.spacedBy(chipGapH, Alignment.CenterHorizontally),
        Arrangement.spacedBy(chipGapV),
        Alignment.CenterVertically,
    ) {
        // The label names the view the chip switches to, not the current one; withArrows flips
        // only the arrows flag.
        AssistChip(onClick = { onPick(view.withArrows(!view.arrows)) }, label = {
            Text(if (view.arrows) "Board" else "Arrows", softWrap = false, maxLines = 1)
        })
        // This uses the effective after flag, so a view whose after flag is set but which has no
        // move shows "After" here, and the chip is disabled anyway.
        AssistChip(onClick = { onPick(view.withAfter(!after)) }, enabled = hasMove, label = {
            Text(if (after) "Before" else "After", softWrap = false, maxLines = 1)
        })
        // The save chip is shown only when a save callback is given.
        if (onSave != null) {
            AssistChip(
                onClick = onSave, label = { Text("Save board") }, leadingIcon = {
                    Icon(
                        Icons.Outlined.SaveAlt, null,
                        Modifier.size(AssistChipDefaults.IconSize),
                    )
                },
            )
        }
        // The deep-dive chip is likewise shown only when its callback is non-null.
        if (onDeepDive != null) {
            AssistChip(
                onClick = onDeepDive, label = { Text("Deep dive") }, leadingIcon = {
                    Icon(
                        Icons.Outlined.Psychology, null,
                        Modifier.size(AssistChipDefaults.IconSize),
                    )
                },
            )
        }
    }
}

/**
 * Keeps [content] laid out when it is not [shown], so it still takes its room: hidden,
 * it is drawn fully transparent and without semantics.
 */
@Composable
fun KeepRoom(shown: Boolean, content: @Composable () -> Unit) {
    // Both branches compose content, so its size, and therefore the surrounding layout, stays the
    // same whether it is shown or hidden.
    if (shown) {
        content()
    } else {
        // With alpha 0 the content is still measured and placed but not visible, and the empty
        // clearAndSetSemantics block removes its semantics so accessibility services skip it.
        Box(Modifier.alpha(0f).clearAndSetSemantics {}) { content() }
    }
}

/**
 * An empty [PlayedBestBar], used as a placeholder that keeps the strip's room.
 */
@Composable
fun EmptyPlayedBestBar() {
    // It takes blank texts, null values and Severity.NONE, so only the strip's size and padding
    // are kept.
    PlayedBestBar("", null, Severity.NONE, "", null, Modifier.padding(top = 4.dp))
}

/**
 * The board to draw for one decision, as (where the checkers are, whether a move was
 * applied). Before the move, or without a move to apply, it is the decision's board.
 */
fun reviewBoard(d: DecisionRecord, view: ReviewView, candidate: Int?): Pair<Board, Boolean> {
    // In the before view, any moves are ignored and the board is returned unchanged, flagged
    // false.
    if (!view.after) return d.board to false
    // The picked candidate's move, falling back to the record's review move.
    val moved = candidate?.let { d.checker?.candidates?.getOrNull(it)?.move }
        ?: d.reviewMove
        ?: return d.board to false
    // The move is applied for the decision's own player. For example, candidate 3 with only two
    // candidates makes getOrNull return null, so reviewMove is used; if that is also null, the
    // early return yields the unchanged board.
    return d.board.applyMove(d.player, moved) to true
}

/** A fresh capture layer for exporting the board. */
@Composable
fun rememberBoardCapture() = BoardCapture(rememberGraphicsLayer())

/**
 * The share commands for a PAST decision, built from its record directly.
 */
@Composable
fun ShareCommands(d: DecisionRecord, matchLength: Int, jacoby: Boolean, title: String, capture: BoardCapture) {
    // StudyPosition.of may return null. In that case xgid is null, and both copy commands below
    // are registered disabled.
    val study = StudyPosition.of(d, matchLength, jacoby)
    // The position's doubled flag is copied into the setup before encoding, so the ID carries the
    // cube state of the position rather than the setup's own flag.
    val xgid = study?.let { PositionIds.toXgid(it.setup.copy(doubled = it.doubled)) }
    ShareCommands(
        xgid = xgid,
        title = title,
        lines = PositionShare.analysisLines(d, XgRules.errorFactor(matchLength)),
        capture = capture,
        // The checker label, else the cube label; a blank one counts as none.
        analysisLabel = (d.checker?.label ?: d.cubeEval?.label)?.takeIf { it.isNotBlank() },
    )
}

/**
 * Registers the share commands: copy the position text, copy the XGID, save the board
 * image, and save the analyzed top-five sheet (or call [noAnalysis] when there are no
 * lines). The palettes follow the live checker colours.
 */
@Composable
fun ShareCommands(
    xgid: String?,
    title: String,
    lines: List<PositionShare.Line>,
    capture: BoardCapture,
    playedTag: String? = "played",
    analysisLabel: String? = null,
    noAnalysis: (() -> Unit)? = null,
) {
    // Saves are launched on this scope, which is cancelled when the composable leaves the
    // composition.
    val scope = rememberCoroutineScope()
    val unit = localErrorUnit.current
    val chances = localShareChances.current
    // Starts as null until the first settings emission, and is also null when there is no app or
    // settings. Each emission recomposes, so the palette tracks colour changes.
    val settings = localApp.current?.settings?.settings?.collectAsState(initial = null)?.value
    // No palette until the first settings emission (or without board colours).
    val checkers = settings?.let { s ->
        boardColorsFor(s)?.let { c ->
            PositionShare.ScoreCheckers(
                c.human.toArgb(), c.humanRim.toArgb(), c.cpu.toArgb(), c.cpuRim.toArgb(),
            )
        }
    }
    // Registered only as enabled when an XGID exists; the block still null-checks because it
    // captures the nullable value.
    RegisterCommand(Cmd.COPY_POSITION, enabled = xgid != null) {
        xgid?.let {
            PositionShare.text(PositionText.of(it, lines, analysisLabel, PositionText.PROGRAM))
        }
    }
    RegisterCommand(Cmd.COPY_XGID, enabled = xgid != null) { xgid?.let { PositionShare.text(it) } }
    // Saving the board image is always enabled, since it needs no XGID or analysis.
    RegisterCommand(Cmd.SAVE_BOARD) {
        scope.launch { saveBoard(capture, title, unit, checkers) }
    }
    // Enabled when there are lines, or when there are none but a fallback exists. For example,
    // empty lines with a null noAnalysis gives a disabled command.
    RegisterCommand(Cmd.SAVE_TOP5, enabled = lines.isNotEmpty() || noAnalysis != null) {
        if (lines.isEmpty()) {
            noAnalysis?.invoke()
        } else {
            scope.launch {
                saveTop5(capture, title, lines, xgid, unit, playedTag, analysisLabel, checkers, chances)
            }
        }
    }
}

/**
 * The share commands for a STUDY position; [analysis] is null when the position is not
 * analyzed.
 */
@Composable
fun ShareCommands(
    p: StudyPosition,
    analysis: PositionAnalysis?,
    answerIndex: Int?,
    answerCube: DecisionKind?,
    capture: BoardCapture,
    /** Called by the top-five command when there are no analysis lines. */
    noAnalysis: (() -> Unit)? = null,
) {
    // Here the XGID is always non-null, so both copy commands are enabled even without analysis.
    ShareCommands(
        xgid = PositionIds.toXgid(p.setup.copy(doubled = p.doubled)),
        title = PositionShare.title(p, localScoreAway.current),
        lines = analysis?.let {
            // Lines are computed only when analysis exists. Otherwise the list is empty, and the
            // top-five command falls back to noAnalysis.
            PositionShare.analysisLines(
                p.board, 0, it.checker, it.cube, p.doubled, p.beavers,
                answerIndex, answerCube, XgRules.errorFactor(p.setup.matchLength),
            )
        } ?: emptyList(),
        capture = capture,
        analysisLabel = analysis?.shownLabel?.takeIf { it.isNotBlank() },
        playedTag = "you",
        noAnalysis = noAnalysis,
    )
}

/**
 * Share menu items for a study position: copy the position text, copy the XGID, save the
 * board image and save the analyzed sheet. Each item calls [onDone] first.
 */
@Composable
fun SharePositionItems(
    p: StudyPosition,
    analysis: PositionAnalysis?,
    answerIndex: Int?,
    answerCube: DecisionKind?,
    capture: BoardCapture,
    onDone: () -> Unit,
) {
    // The same values as the general ShareCommands are derived here, because menu items do not go
    // through the command registry.
    val scope = rememberCoroutineScope()
    val unit = localErrorUnit.current
    val chances = localShareChances.current
    val away = localScoreAway.current
    val lines = analysis?.let {
        PositionShare.analysisLines(
            p.board, 0, it.checker, it.cube, p.doubled, p.beavers, answerIndex, answerCube,
            XgRules.errorFactor(p.setup.matchLength),
        )
    } ?: emptyList()
    // A blank label counts as none.
    val label = analysis?.shownLabel?.takeIf { it.isNotBlank() }
    // The doubled flag is folded into the setup exactly as in the study overload of ShareCommands,
    // so both paths produce the same ID.
    val xgid = PositionIds.toXgid(p.setup.copy(doubled = p.doubled))
    val title = PositionShare.title(p, away)
    // The palette is null until settings arrive, matching the command path.
    val settings = localApp.current?.settings?.settings?.collectAsState(initial = null)?.value
    val checkers = settings?.let { s ->
        boardColorsFor(s)?.let { c ->
            PositionShare.ScoreCheckers(
                c.human.toArgb(), c.humanRim.toArgb(), c.cpu.toArgb(), c.cpuRim.toArgb(),
            )
        }
    }
    // onDone runs before the copy in every item, so the caller's callback always precedes the
    // action.
    DropdownMenuItem(
        text = { Text("Copy position") },
        onClick = {
            onDone()
            PositionShare.text(PositionText.of(xgid, lines, label, PositionText.PROGRAM))
        },
    )
    DropdownMenuItem(
        text = { Text("Copy XGID") },
        onClick = { onDone(); PositionShare.text(xgid) },
    )
    // The save runs after onDone, on the menu's own scope.
    DropdownMenuItem(
        text = { Text("Save board image") },
        onClick = { onDone(); scope.launch { saveBoardItem(capture, title, unit, checkers) } },
    )
    // Unlike the command path, there is no noAnalysis fallback here; with no lines the item is
    // simply disabled.
    DropdownMenuItem(
        text = { Text("Save analyzed paper") },
        // Disabled when there are no analysis lines.
        enabled = lines.isNotEmpty(),
        onClick = {
            onDone()
            scope.launch {
                // No played tag is passed, unlike saveTop5, which receives one from ShareCommands.
                saveTop5Item(capture, title, lines, xgid, unit, label, checkers, chances)
            }
        },
    )
}
