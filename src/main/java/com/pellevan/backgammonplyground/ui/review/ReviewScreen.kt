/*
 * The review screen of a stored match, built from the view model's state: the board of the
 * decision on screen, the games and the filter, the decision list, and the played move against
 * the best with its candidates or cube table. The menu commands of the review (previous and next,
 * analyze again, evaluate, restore, stop, summary, .mat export, save and share) are registered on
 * the command board while the screen is shown.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardDoubleArrowLeft
import androidx.compose.material.icons.filled.KeyboardDoubleArrowRight
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.KeyHandler
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.MoveNotation
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.Scoring
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.ui.board.BoardView
import com.pellevan.backgammonplyground.ui.board.DiceView
import com.pellevan.backgammonplyground.ui.board.boardColorsFor
import com.pellevan.backgammonplyground.ui.board.roller
import com.pellevan.backgammonplyground.ui.components.CandidateList
import com.pellevan.backgammonplyground.ui.components.ChipGapH
import com.pellevan.backgammonplyground.ui.components.ChipGapV
import com.pellevan.backgammonplyground.ui.components.CubeTable
import com.pellevan.backgammonplyground.ui.components.LocalScoreAway
import com.pellevan.backgammonplyground.ui.components.PanelTitle
import com.pellevan.backgammonplyground.ui.components.PlayedBestBar
import com.pellevan.backgammonplyground.ui.components.SeverityBadge
import com.pellevan.backgammonplyground.ui.components.bestCubeLabel
import com.pellevan.backgammonplyground.ui.components.decisionCube
import com.pellevan.backgammonplyground.ui.components.describeAction
import com.pellevan.backgammonplyground.ui.components.desktopVerticalScroll
import com.pellevan.backgammonplyground.ui.deepdive.DeepDiveRequest
import com.pellevan.backgammonplyground.ui.positions.SaveToPositionsDialog
import com.pellevan.backgammonplyground.ui.shell.BoardAndPanel
import com.pellevan.backgammonplyground.ui.shell.Cmd
import com.pellevan.backgammonplyground.ui.shell.RegisterCommand

/** Reviews the match of [vm] decision by decision; [onBack] leaves the review. */
@Composable
fun ReviewScreen(vm: ReviewViewModel, onBack: () -> Unit) {
    // Every value below comes from this one snapshot of the view model's state, so the screen
    // recomposes whenever the state flow emits a new one.
    val st by vm.state.collectAsState()
    val match = st.match
    // getOrNull gives null when the decision list is empty or the position lies outside it; then d
    // is null and the board, the view chips and the detail are not drawn. Each element's value is
    // the decision record, and its index is what marks and goingIn are keyed by.
    val turn = st.decisions.getOrNull(st.position)
    val d = turn?.value
    // Which dialog is up: analyze again, evaluate, summary, save to My positions.
    var reanalyzing by remember { mutableStateOf(false) }
    var evaluating by remember { mutableStateOf(false) }
    var summary by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    // A non-null progress means a run is going on; it disables Analyze again, Restore, Evaluate
    // and Play out, and enables Stop.
    val busy = st.progress != null

    // ReanalyzeDialog serves both analyze again and evaluate (at the next call); only analyze
    // again gets the current game's number. The match flag is false both without a match and with
    // length 0. Each onStart clears its flag before calling the view model.
    if (reanalyzing) ReanalyzeDialog(
        st.settings, st.games.getOrNull(st.gameIndex)?.first?.number, { reanalyzing = false },
        match = (match?.length ?: 0) > 0,
        onStart = { reanalyzing = false; vm.reanalyze(it) },
    )
    if (evaluating) ReanalyzeDialog(
        st.settings, null, { evaluating = false }, title = "Evaluate", confirm = "Evaluate",
        match = (match?.length ?: 0) > 0,
        onStart = { evaluating = false; vm.evaluate(it) },
    )
    // Shown only with a match, since it needs match.id. In onReviewMistakes, indexOfFirst yields
    // -1 when no game has that number, and coerceAtLeast(0) turns that into the first game. The
    // game is selected before the filter is set.
    if (summary && match != null) SavedSummaryDialog(
        vm.app, match.id, st.games.getOrNull(st.gameIndex)?.first?.number, true, { summary = false },
        onReviewMistakes = { number ->
            summary = false
            vm.selectGame(st.games.indexOfFirst { it.first.number == number }.coerceAtLeast(0))
            vm.setFilter(ReviewFilter.MISTAKES)
        },
        onDeleted = { summary = false; onBack() },
    )
    // Keyed on d and match, so the position is rebuilt only when either changes; without a match
    // it uses length 0 and Jacoby on.
    val study = remember(d, match) { d?.let { StudyPosition.of(it, match?.length ?: 0, match?.jacoby ?: true) } }
    // onSaved is empty; the saving flag is cleared through onDismiss, which the dialog calls after
    // the save.
    if (saving && d != null && study != null) SaveToPositionsDialog(
        vm.app, study, "Review", emptySet(), MyAnswer.played(d), {}, onDismiss = { saving = false },
    )
    // Null when there is no study position, which disables Save position and is passed on to the
    // view chips.
    val onSave = { saving = true }.takeIf { study != null }
    // Built only when there is a study position. The analysis comes from the decision's checker
    // and cube evaluations, and the request is stored on app.pendingDeepDive only when preset
    // returns one.
    val onDive: (() -> Unit)? = study?.let { p ->
        {
            val a = PositionAnalysis(d?.checker, d?.cubeEval)
            DeepDiveRequest.preset(p, a, d?.let(MyAnswer::played), null)?.let { vm.app.pendingDeepDive.value = it }
        }
    }

    // Its modifier is chained onto the board's modifier in the board slot below, so the capture is
    // of the board actually drawn.
    val capture = rememberBoardCapture()
    // Share commands are registered only while both a decision and a match exist.
    if (d != null && match != null) ShareCommands(
        d, match.length, match.jacoby, PositionShare.title(d, match.length, LocalScoreAway.current), capture,
    )
    // Enabled everywhere except the first decision of the first game.
    RegisterCommand(Cmd.PREVIOUS, st.position > 0 || st.gameIndex > 0, action = BottomBarPrevious(vm))
    // Example: with 10 decisions, position 9 in the last game disables Next; position 9 in an
    // earlier game leaves it enabled.
    RegisterCommand(Cmd.NEXT, st.position < st.decisions.size - 1 || st.gameIndex < st.games.size - 1, action = BottomBarNext(vm))
    RegisterCommand(Cmd.ANALYZE_AGAIN, match != null && !busy) { reanalyzing = true }
    // Restore needs no run in progress and at least one re-analysis since import.
    RegisterCommand(Cmd.RESTORE_ORIGINAL, !busy && anyReanalyzedSinceImport(st, vm)) { vm.restoreOriginal() }
    RegisterCommand(Cmd.STOP_ANALYSIS, busy, action = vm::stopReanalysis)
    // Offered whenever the filter is not ALL or the marked view is on.
    RegisterCommand(Cmd.REVIEW_MATCH, st.filter != ReviewFilter.ALL || st.marked) { vm.setFilter(ReviewFilter.ALL) }
    RegisterCommand(Cmd.REVIEW_MISTAKES, st.filter != ReviewFilter.MISTAKES) { vm.setFilter(ReviewFilter.MISTAKES) }
    // The menu check mark mirrors st.marked; the toggle action is shared with the Marked chip.
    RegisterCommand(Cmd.REVIEW_MARKED, st.hasMarks, checked = st.marked, action = FiltersToggleMarked(vm))
    RegisterCommand(Cmd.SUMMARY, match != null) { summary = true }
    // exportMat(true) here and exportMat(false) for Save game; a null result shares nothing.
    RegisterCommand(Cmd.SAVE_MATCH, match != null) { vm.exportMat(true)?.let { (name, text) -> MatFiles.share(name, text) } }
    RegisterCommand(Cmd.SAVE_GAME, match != null) { vm.exportMat(false)?.let { (name, text) -> MatFiles.share(name, text) } }
    RegisterCommand(Cmd.SAVE_POSITION, onSave != null) { onSave?.invoke() }
    RegisterCommand(Cmd.DEEP_DIVE, onDive != null) { onDive?.invoke() }
    // Left and right arrows step through decisions and return true to consume the key; other keys
    // return false so they pass on.
    KeyHandler { e ->
        when (e.key) {
            Key.DirectionLeft -> { vm.previous(); true }
            Key.DirectionRight -> { vm.next(); true }
            else -> false
        }
    }

    // The board slot draws nothing when d is null, while the navigation slot and panel are always
    // drawn.
    BoardAndPanel(
        st.settings.railRight,
        { m -> if (d != null) ReviewBoard(st, d, m.then(capture.modifier)) },
        { ReviewNavigation(st, vm) },
    ) {
        // The title follows st.onlyMarked, whereas the commands and the Marked chip follow
        // st.marked.
        PanelTitle(if (st.onlyMarked) "Review marked" else "Review")
        if (st.loading) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        // The stepper appears only when the match has more than one game.
        if (st.games.size > 1) GameStepper(st.games[st.gameIndex].first.number, st.gameIndex, st.games.size, vm::selectGame)
        ReviewFilters(st, vm)
        ReviewStatus(st, vm)
        // The list and the detail both take weight(1f), so they split the panel's leftover height
        // equally.
        ReviewDecisionList(st, vm, Modifier.weight(1f))
        if (d != null) {
            ReviewViewChips(st.view, d.reviewMove != null, BottomBarSetView(vm), onSave, Modifier.fillMaxWidth(), onDive)
            ReviewDetail(st, d, vm, Modifier.weight(1f), { evaluating = true })
        }
    }
}

@Composable
private fun ReviewBoard(st: ReviewState, d: DecisionRecord, modifier: Modifier) {
    // reviewBoard returns the board to draw and whether it shows the position after the move.
    // After the move, dice and the roll action are left out.
    val (board, after) = reviewBoard(d, st.view, st.candidate)
    val dice = d.dice?.takeIf { !after }?.let { DiceView(d.player, it.highFirst) }
    BoardView(
        board = board,
        modifier = modifier,
        colors = boardColorsFor(st.settings),
        dice = listOfNotNull(dice),
        cube = decisionCube(d).first,
        cubeOffered = decisionCube(d).second,
        crawford = d.crawford,
        crawfordSign = st.settings.crawfordSign,
        dmp = Scoring.isDmp(st.match?.length ?: 0, d.score, d.crawford),
        pips = listOf(board.pipCount(0), board.pipCount(1)),
        arrows = if (st.view.arrows) decisionArrows(d, st.candidate, st.factor) else emptyList(),
        arrowsAfter = after,
        onRoll = if (!after) d.roller else null,
        mirrored = st.settings.mirrorBoard,
    )
}

// Under the board: previous and next mistake, previous and next decision, and where we are.
@Composable
private fun ReviewNavigation(st: ReviewState, vm: ReviewViewModel) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // The mistake buttons are disabled when no mistake lies in that direction. The plain
        // previous and next buttons are never disabled here, unlike the matching commands.
        IconButton(BottomBarPreviousMistake(vm), enabled = st.getPreviousMistake() != null) {
            Icon(Icons.Default.KeyboardDoubleArrowLeft, "Previous mistake")
        }
        IconButton(BottomBarPrevious(vm)) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Previous") }
        // Shows a dash for an empty list, otherwise 1-based: position 0 of 12 decisions reads "1 /
        // 12".
        Text(
            if (st.decisions.isEmpty()) "–" else "${st.position + 1} / ${st.decisions.size}",
            style = MaterialTheme.typography.titleSmall,
        )
        IconButton(BottomBarNext(vm)) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Next") }
        IconButton(BottomBarNextMistake(vm), enabled = st.getNextMistake() != null) {
            Icon(Icons.Default.KeyboardDoubleArrowRight, "Next mistake")
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReviewFilters(st: ReviewState, vm: ReviewViewModel) {
    FlowRow(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(ChipGapH),
        verticalArrangement = Arrangement.spacedBy(ChipGapV),
    ) {
        // With the marked view on, no filter chip shows as selected, since each needs
        // !st.onlyMarked.
        ReviewFilter.entries.forEach { f ->
            FilterChip(st.filter == f && !st.onlyMarked, { vm.setFilter(f) }, { Text(f.label) })
        }
        // The Marked chip exists only when the game has marks.
        if (st.hasMarks) FilterChip(st.marked, FiltersToggleMarked(vm), { Text("Marked") })
    }
}

// Progress of a re-analysis with its stop, or the last message, which a tap dismisses.
@Composable
private fun ReviewStatus(st: ReviewState, vm: ReviewViewModel) {
    val progress = st.progress
    // Nothing is drawn when there is neither progress nor message.
    if (progress == null && st.message == null) return
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Progress takes precedence over a message; a pair of 3 and 40 reads "  3 / 40".
        if (progress != null) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Text("  ${progress.first} / ${progress.second}", Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
            AssistChip(vm::stopReanalysis, { Text("Stop") })
        } else {
            Text(
                st.message ?: "", Modifier.weight(1f).clickable(onClick = ReviewContentDismissMessage(vm)),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

// The decisions of the game as filtered, the one on screen in bold; a star marks a marked one and
// a dot one that goes to My positions.
@Composable
private fun ReviewDecisionList(st: ReviewState, vm: ReviewViewModel, modifier: Modifier) {
    val list = rememberLazyListState()
    // Reruns when the game or position changes. The empty check avoids scrolling a list with no
    // items.
    LaunchedEffect(st.gameIndex, st.position) { if (st.decisions.isNotEmpty()) list.animateScrollToItem(st.position) }
    val marked = st.game?.marked ?: emptySet()
    LazyColumn(modifier.fillMaxWidth(), list) {
        // Rows are keyed by the decision's index, so they keep their identity when filtering
        // changes the list. pos is the row in the filtered list, used for the tap and the bold;
        // index is used for marks and goingIn.
        itemsIndexed(st.decisions, key = { _, it -> it.index }) { pos, (index, r) ->
            val who = if (r.player == 0) "You" else "Computer"
            val text = "$who: " + (r.dice?.let { "$it  " } ?: "") + describeAction(r.kind, r.board, r.player, r.move)
            Row(
                Modifier.fillMaxWidth().clickable(onClick = DecisionListTapDecision(vm, pos)).padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    (if (index in marked) "★ " else "") + (if (st.gameIndex to index in st.goingIn) "• " else "") + text,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = if (pos == st.position) FontWeight.Bold else null,
                    maxLines = 1,
                )
                // The badge appears only when the decision has a scored error.
                val severity = st.severityOf(r)
                if (r.scoredError != null) SeverityBadge(severity, r.scoredError, factor = st.factor)
            }
        }
    }
}

// The decision on screen: played against best, then (unless collapsed) its candidates or cube
// table, the cube line before a checker play, and the engine actions.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReviewDetail(st: ReviewState, d: DecisionRecord, vm: ReviewViewModel, modifier: Modifier, onEvaluate: () -> Unit) {
    val colors = boardColorsFor(st.settings)
    val checker = d.checker
    // The first candidate is treated as the best move.
    val best = checker?.candidates?.firstOrNull()
    PlayedBestBar(
        playedText = describeAction(d.kind, d.board, d.player, d.move),
        playedError = d.error,
        playedSeverity = st.severityOf(d),
        bestText = best?.let { MoveNotation.format(d.board, d.player, it.move) }
            ?: d.cubeEval?.let { bestCubeLabel(it, d.kind, d.beavers) } ?: "[n/a]",
        bestEquity = best?.equity,
        modifier = Modifier.padding(top = 4.dp),
        onPlayed = checker?.let { { vm.selectCandidate(it.playedIndex) } },
        onBest = checker?.let { { vm.selectCandidate(0) } },
    )
    Column(modifier.fillMaxWidth().desktopVerticalScroll()) {
        // Collapsing hides only the candidates or cube table; the cube section before the play
        // below still shows.
        if (!st.collapsed) {
            val cube = d.cubeEval
            when {
                // A checker evaluation with candidates wins over a cube evaluation; with no
                // candidates it falls through to the cube table. Tapping the selected candidate
                // again clears the selection to null.
                checker != null && checker.candidates.isNotEmpty() -> CandidateList(
                    d.board, d.player, checker, st.factor, checker.playedIndex, 8,
                    st.candidate, true, colors.human, colors.cpu, colors.humanRim, colors.cpuRim,
                    { i, _ -> vm.selectCandidate(if (st.candidate == i) null else i) },
                    onDeepen = { i, _ -> vm.deepenCandidate(i) },
                )
                // Here the roller decides rollerHuman, whereas the cube before the play uses the
                // player.
                cube != null -> CubeTable(cube, d.kind, st.factor, d.beavers, colors = colors, rollerHuman = d.roller == 0)
            }
        }
        val tc = st.turnCube
        // Needs both the Cube toggle and a turn-cube state. A spinner shows while it is busy, and
        // the table only when an evaluation exists and is available; otherwise a note shows.
        if (st.cubeShown && tc != null) {
            Text("Cube before this play", Modifier.padding(top = 6.dp), style = MaterialTheme.typography.titleSmall)
            when {
                tc.busy -> CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                tc.eval != null && tc.available -> CubeTable(tc.eval, tc.record?.kind, st.factor, d.beavers, colors = colors, rollerHuman = d.player == 0)
                else -> Text("No cube decision here.", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    FlowRow(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(ChipGapH),
        verticalArrangement = Arrangement.spacedBy(ChipGapV),
    ) {
        // The Cube chip is offered only for checker decisions.
        if (d.kind == DecisionKind.CHECKER) {
            FilterChip(st.cubeShown, vm::toggleCube, { Text("Cube") })
        }
        AssistChip(onEvaluate, { Text("Evaluate…") }, enabled = st.progress == null)
        AssistChip(vm::playOut, { Text("Play out") }, enabled = st.progress == null)
    }
}
