/*
 * Renders the blunder review screen from the view model's state, choosing between a spinner, an
 * empty message with a back button, and the blunder content. A removal stores the blunder in local
 * state, which restarts an effect that offers an undo through the snackbar and then clears it.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.KeyHandler
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.Candidate
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.MoveNotation
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.Opponent
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.Scoring
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.data.BlunderEntity
import com.pellevan.backgammonplyground.data.SavedBlunder
import com.pellevan.backgammonplyground.ui.board.ArrowColors
import com.pellevan.backgammonplyground.ui.board.BoardColors
import com.pellevan.backgammonplyground.ui.board.BoardView
import com.pellevan.backgammonplyground.ui.board.DiceView
import com.pellevan.backgammonplyground.ui.board.MoveArrow
import com.pellevan.backgammonplyground.ui.board.arrowsFor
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
import com.pellevan.backgammonplyground.ui.components.negativeChipColors
import com.pellevan.backgammonplyground.ui.deepdive.DeepDiveRequest
import com.pellevan.backgammonplyground.ui.positions.EmptyListText
import com.pellevan.backgammonplyground.ui.positions.SaveToPositionsDialog
import com.pellevan.backgammonplyground.ui.shell.BoardAndPanel
import com.pellevan.backgammonplyground.ui.shell.Cmd
import com.pellevan.backgammonplyground.ui.shell.LocalShell
import com.pellevan.backgammonplyground.ui.shell.RegisterCommand
import kotlinx.coroutines.withTimeoutOrNull

// Screen composable: wires the view model's state, the snackbar for undoing a removed blunder,
// and the empty or loading states.
@Composable
fun BlunderScreen(vm: BlunderViewModel, onBack: () -> Unit, onSettings: () -> Unit = {}) {
    val state = vm.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // A non-null value here is what starts the undo effect below.
    val removed = remember { mutableStateOf<BlunderEntity?>(null) }
    // Show an undo snackbar for the removed blunder (up to five seconds), then clear it.
    LaunchedEffect(removed.value) {
        val victim = removed.value ?: return@LaunchedEffect
        // If five seconds pass first, the result is null, so no undo happens, the same as a
        // dismissal.
        val result = withTimeoutOrNull(5_000L) {
            snackbar.showSnackbar(message = "Blunder removed", actionLabel = "Undo")
        }
        if (result == SnackbarResult.ActionPerformed) vm.undoRemove(victim)
        // A new removal while waiting cancels this run, so the earlier blunder gets no undo.
        removed.value = null
    }

    // A null from removeCurrent leaves the state untouched; the trailing Unit makes the lambda
    // return Unit.
    val onRemove = remember(vm) { { vm.removeCurrent()?.let { removed.value = it }; Unit } }
    // Undo puts the removed blunder back while its snackbar is up; clearing it ends the snackbar.
    RegisterCommand(Cmd.UNDO, removed.value != null) {
        removed.value?.let { vm.undoRemove(it) }
        removed.value = null
    }

    Box(modifier = Modifier.fillMaxSize()) {
        val current = state.value.current
        // Loading is checked first, so a stale current blunder stays hidden while loading.
        when {
            state.value.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            current == null -> Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("No new errors left.")
                TextButton(onClick = onBack) { Text("Back") }
            }
            else -> BlunderContent(state.value, current, vm, onBack, onRemove, onSettings)
        }
        // Added last in the Box, so it draws above whichever branch is shown.
        SnackbarHost(hostState = snackbar, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/*
 * Shows one saved blunder for review and connects its dialogs, commands and keyboard navigation to
 * a BlunderViewModel. Two local flags open the reanalyze and save dialogs. A study position, built
 * from the blunder and its match's Jacoby rule, decides whether save and deep dive are offered.
 * Previous and next moves step through st.blunders by index with vm.go, and the same bounds enable
 * both the commands and the arrow keys.
 */
// Body of the blunder review: the reanalyze dialog, the save-to-positions dialog, the command
// registrations, the arrow-key navigation and the board and panel.
@Composable
private fun BlunderContent(
    st: BlunderState,
    b: SavedBlunder,
    vm: BlunderViewModel,
    onBack: () -> Unit,
    onRemove: () -> Unit,
    onSettings: () -> Unit,
) {
    // True while the save-to-positions dialog is shown.
    var saving by remember { mutableStateOf(false) }
    // True while the reanalyze dialog is shown.
    val ask = remember { mutableStateOf(false) }
    if (ask.value) {
        ReanalyzeDialog(
            st.settings,
            null,
            { ask.value = false },
            match = (st.current?.entity?.matchLength ?: 0) > 0,
            onStart = { request ->
                ask.value = false
                vm.reanalyze(request)
            },
        )
    }
    RegisterCommand(Cmd.ANALYZE_AGAIN, !st.analyzing) { ask.value = true }
    val more: @Composable () -> Unit = {
        blunderMenu(st, onSettings, ask)
    }
    // Jacoby rule of the match the blunder came from; assumed on when the match is unknown.
    val jacoby by produceState(true, b.entity.matchId) {
        value = vm.app.repository.match(b.entity.matchId)?.jacoby ?: true
    }
    // A null result disables both saving and deep dive, because onSave and onDive become null.
    val study = remember(b, jacoby) { StudyPosition.of(b.decision, b.entity.matchLength, jacoby) }
    if (saving && study != null) {
        SaveToPositionsDialog(
            vm.app,
            study,
            "Blunder list",
            b.labels,
            MyAnswer.played(b.decision),
            { vm.removeSaved(b.entity.id) },
            onDismiss = { saving = false },
        )
    }
    // takeIf yields null when there is no study, which greys out SAVE_POSITION and is passed on to
    // the panel.
    val onSave = { saving = true }.takeIf { study != null }
    val capture = rememberBoardCapture()
    ShareCommands(
        b.decision,
        b.entity.matchLength,
        jacoby,
        PositionShare.title(b.decision, b.entity.matchLength, LocalScoreAway.current),
        capture,
    )
    RegisterCommand(Cmd.SAVE_POSITION, onSave != null) { onSave?.invoke() }
    RegisterCommand(Cmd.PREVIOUS, st.index > 0) { vm.go(st.index - 1) }
    // With five blunders, NEXT stays enabled through index 3. With an empty list, size - 1 is -1,
    // so it is never enabled.
    RegisterCommand(Cmd.NEXT, st.index < st.blunders.size - 1) { vm.go(st.index + 1) }
    // Returns true only when it moved, so arrow keys at either end are left unconsumed.
    KeyHandler { e ->
        when (e.key) {
            Key.DirectionLeft -> if (st.index > 0) {
                vm.go(st.index - 1)
                true
            } else {
                false
            }
            Key.DirectionRight -> if (st.index < st.blunders.size - 1) {
                vm.go(st.index + 1)
                true
            } else {
                false
            }
            else -> false
        }
    }
    val onKeep = { vm.keep() }
    val onDive: (() -> Unit)? = study?.let { p ->
        {
            val a = PositionAnalysis(b.decision.checker, b.decision.cubeEval)
            // A null preset queues nothing; otherwise the request is stored in pendingDeepDive.
            DeepDiveRequest.preset(p, a, MyAnswer.played(b.decision), null)?.let {
                vm.app.pendingDeepDive.value = it
            }
        }
    }
    RegisterCommand(Cmd.DEEP_DIVE, onDive != null) { onDive?.invoke() }
    BoardAndPanel(
        st.settings.railRight,
        { m -> blunderBoard(st, b, capture, m) },
        { blunderNav(st, vm, onKeep, onRemove, this) },
        { more(); blunderPanel(st, b, vm, onSave, onDive) },
    )
}

/*
 * Composables for the blunder review screen: an icon-opened dropdown menu, the board with a
 * capture modifier added, a navigation row, and a side panel. All of them read the shared
 * BlunderState, and the panel passes view changes to BlunderViewModel.
 */
@Composable
private fun blunderMenu(st: BlunderState, onSettings: () -> Unit, ask: MutableState<Boolean>) {
    // The open flag is remembered locally, so it survives recomposition, while ask belongs to the
    // caller.
    val open = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { setMenuOpen(open, true) }) { blunderIcon() }
        DropdownMenu(expanded = isMenuOpen(open), onDismissRequest = { setMenuOpen(open, false) }) {
            settingsMenuContent(st, onSettings, open, ask, this)
        }
    }
}

private fun setMenuOpen(open: MutableState<Boolean>, value: Boolean) { open.value = value }

private fun isMenuOpen(open: MutableState<Boolean>): Boolean = open.value

@Composable
private fun blunderIcon() = Icon(Icons.Default.MoreVert, contentDescription = "More")

// The menu's items: analyze the blunder again (through the caller's dialog flag) and the settings.
@Composable
private fun settingsMenuContent(
    st: BlunderState,
    onSettings: () -> Unit,
    open: MutableState<Boolean>,
    ask: MutableState<Boolean>,
    scope: ColumnScope,
) {
    DropdownMenuItem(
        text = { Text("Analyze again…") },
        enabled = !st.analyzing,
        onClick = { setMenuOpen(open, false); ask.value = true },
    )
    DropdownMenuItem(
        text = { Text("Settings…") },
        onClick = { setMenuOpen(open, false); onSettings() },
    )
}

/**
 * capture.modifier is chained after the caller's modifier m.
 */
@Composable
private fun blunderBoard(st: BlunderState, b: SavedBlunder, capture: BoardCapture, m: Modifier) =
    Board(st, b.decision, m.then(capture.modifier))

@Composable
private fun blunderNav(st: BlunderState, vm: BlunderViewModel, onKeep: () -> Unit, onRemove: () -> Unit, scope: ColumnScope) =
    NavRow(st, vm, onKeep, onRemove)

@Composable
private fun ColumnScope.blunderPanel(st: BlunderState, b: SavedBlunder, vm: BlunderViewModel, onSave: (() -> Unit)?, onDive: (() -> Unit)?) {
    // The title reads New marked when marked is true, else New errors.
    PanelTitle(if (st.marked) "New marked" else "New errors")
    val view = st.view
    // Chips get true only when the saved decision has a move.
    ReviewViewChips(view, b.decision.move != null, BlunderViewSetter(vm), onSave,
        Modifier.fillMaxWidth().padding(vertical = 4.dp), onDive)
    // weight(1f) gives this column the remaining height, so only this content scrolls.
    Column(Modifier.weight(1f).desktopVerticalScroll().padding(end = 10.dp)) { PlayedBest(st, b.decision, vm); Detail(st, b, vm) }
}

/*
 * Renders the parts of a blunder-review screen from a BlunderState and one DecisionRecord: the
 * board, a bar comparing the played move with the best one, and a wrapping navigation row. Board
 * takes its position and an after flag from reviewBoard; that flag switches between showing the
 * roll and showing the best move. PlayedBest routes its clicks back to the view model through
 * selectCandidate. NavRow hands its own row scope to NavRowItems, which places the items.
 */
@Composable
private fun Board(st: BlunderState, d: DecisionRecord, modifier: Modifier) {
    // The after flag controls three things below: it hides the dice, sets showBestMove, and drops
    // the remaining-roll hint.
    val (board, after) = reviewBoard(d, st.view, st.candidate)
    // Dice are shown only before the move, and the higher die comes first; a decision with no dice
    // shows none.
    val dice = d.dice?.takeIf { !after }?.let { DiceView(d.player, it.highFirst) }
    // decisionCube(d) is a pair: the first value is the cube value and the second is gammon
    // eligibility. Arrows are drawn only when the view enables them.
    BoardView(
        board = board,
        modifier = modifier,
        colors = boardColorsFor(st.settings),
        dice = listOfNotNull(dice),
        cube = decisionCube(d).first,
        cubeOffered = decisionCube(d).second,
        crawford = d.crawford,
        crawfordSign = st.settings.crawfordSign,
        // Without a saved match the match length counts as 0
        dmp = Scoring.isDmp(st.current?.entity?.matchLength ?: 0, d.score, d.crawford),
        pips = listOf(board.pipCount(0), board.pipCount(1)),
        arrows = if (st.view.arrows) decisionArrows(d, st.candidate, st.factor) else emptyList(),
        arrowsAfter = after,
        onRoll = if (!after) d.roller else null,
        mirrored = st.settings.mirrorBoard,
    )
}

/**
 * The arrows for a decision: the picked candidate's move in the colour of its loss, or else the
 * played move in the colour of its error, with the best move beside it when the two differ.
 */
internal fun decisionArrows(d: DecisionRecord, candidate: Int?, factor: Float): List<MoveArrow> {
    val candidates = d.checker?.candidates.orEmpty()
    val best = candidates.firstOrNull()
    candidate?.let { candidates.getOrNull(it) }?.let { c ->
        val loss = (best?.equity ?: c.equity) - c.equity
        return arrowsFor(d.player, c.move, ArrowColors.forSeverity(XgRules.severity(loss * factor)))
    }
    val played = d.move ?: return emptyList()
    val mine = arrowsFor(d.player, played, ArrowColors.forSeverity(XgRules.severity((d.error ?: 0f) * factor)))
    if (best == null || d.board.applyMove(d.player, best.move) == d.board.applyMove(d.player, played)) return mine
    return arrowsFor(d.player, best.move, ArrowColors.best) + mine
}

@Composable
private fun PlayedBest(st: BlunderState, d: DecisionRecord, vm: BlunderViewModel) {
    val checker = d.checker
    // Checker plays need at least one candidate, because first() below would throw on an empty
    // list.
    if (checker != null && checker.candidates.isNotEmpty()) {
        // An out-of-range playedIndex gives null here, so the bar shows "?" instead of crashing.
        val played = checker.candidates.getOrNull(checker.playedIndex)
        // The first candidate is treated as the best, which is why the best click selects index 0.
        val best = checker.candidates.first()
        PlayedBestBar(
            playedText = played?.let { MoveNotation.format(d.board, d.player, it.move) } ?: "?",
            playedError = d.error,
            playedSeverity = st.severity,
            bestText = MoveNotation.format(d.board, d.player, best.move),
            bestEquity = best.equity,
            modifier = Modifier.padding(top = 4.dp),
            onPlayed = { vm.selectCandidate(checker.playedIndex) },
            onBest = { vm.selectCandidate(0) },
        )
    } else {
        // Cube decisions, or plays with no candidates, show no equity and have no click handlers.
        // Without a cube evaluation the best label reads "[n/a]".
        PlayedBestBar(
            playedText = describeAction(d.kind, d.board, d.player, d.move),
            playedError = d.error,
            playedSeverity = st.severity,
            bestText = d.cubeEval?.let { bestCubeLabel(it, d.kind, d.beavers) } ?: "[n/a]",
            bestEquity = null,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NavRow(
    st: BlunderState,
    vm: BlunderViewModel,
    onKeep: () -> Unit,
    onRemove: () -> Unit,
) {
    // Items wrap onto new lines and stay centered. NavRowContent runs in the FlowRow's scope, so
    // it emits them as row children.
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ChipGapH, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(ChipGapV),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) { NavRowContent(vm, st, onKeep, onRemove) }
}

/*
 * Draws the controls for stepping through a list of blunders: previous and next buttons around a
 * position counter, followed by Keep and Remove chips. The arrows move by calling vm.go with the
 * index shifted by one. The chips only call the callbacks the caller passes in. Picking a
 * candidate calls vm.selectCandidate and passes null when that index is already selected.
 */
/**
 * Emits a Row and two chips as separate children, so the surrounding FlowRow can wrap the chips
 * apart from the navigation group.
 */
@Composable
private fun FlowRowScope.NavRowContent(
    vm: BlunderViewModel,
    st: BlunderState,
    onKeep: () -> Unit,
    onRemove: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Disabled at index 0, so this button never calls go with -1.
        IconButton(
            onClick = { vm.go(st.index - 1) },
            enabled = st.index > 0
        ) { Icon(Icons.Default.ChevronLeft, contentDescription = "Prev") }
        // Shows a one-based position, so index 0 of 5 blunders reads "1 / 5".
        Text("${st.index + 1} / ${st.blunders.size}", style = MaterialTheme.typography.titleSmall)
        // With 5 blunders this is disabled once index reaches 4, so go never receives 5 from here.
        IconButton(
            onClick = { vm.go(st.index + 1) },
            enabled = st.index < st.blunders.size - 1
        ) { Icon(Icons.Default.ChevronRight, contentDescription = "Next") }
    }

    // Computed once and shared by both chips so they look the same.
    val chipColors = negativeChipColors()
    AssistChip(
        onClick = onKeep,
        label = { Text("Keep") },
        leadingIcon = { Icon(Icons.Default.Refresh, contentDescription = null) },
        colors = chipColors,
        border = null
    )
    AssistChip(
        onClick = onRemove,
        label = { Text("Remove") },
        leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
        colors = chipColors,
        border = null
    )
}

// Selecting the already selected candidate clears the selection.
private fun toggleCandidate(
    vm: BlunderViewModel,
    st: BlunderState,
    idx: Int,
    c: Candidate
) {
    // If candidate 2 is selected, tapping 2 sends null and tapping 3 sends 3.
    val selectedIndex = if (st.candidate == idx) null else idx
    vm.selectCandidate(selectedIndex)
}

/*
 * Renders the detail card for a saved blunder in the review screen. It reads display state from
 * BlunderState and the stored decision from SavedBlunder, and sends taps back to BlunderViewModel
 * to dismiss the status message or change the selected candidate.
 */
// Detail card for one blunder: the action and dice line, the severity badge, the
// context, and the candidate list or cube table.
@Composable
private fun Detail(st: BlunderState, b: SavedBlunder, vm: BlunderViewModel) {
    val d = b.decision
    val colors = boardColorsFor(st.settings)
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dice text is appended in parentheses only when the decision has dice; otherwise
            // the elvis adds an empty string.
            Text(
                "You: ${describeAction(d.kind, d.board, d.player, d.move)}" +
                        (d.dice?.let { "  ($it)" } ?: ""),
                style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // The same st.factor goes to the badge, the candidate list and the cube table, so all
            // three use one value.
            SeverityBadge(st.severity, b.entity.error, factor = st.factor)
        }
        BlunderContext(b, colors, MaterialTheme.typography.labelMedium)
        // This status row appears while analysis runs, when a message is pending, or both; tapping
        // the message calls dismissMessage.
        if (st.analyzing || st.message != null) {
            Row(modifier = Modifier.padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                if (st.analyzing) CircularProgressIndicator(
                    modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                st.message?.let {
                    Text("  $it", style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier
                            .weight(1f)
                            .clickable(onClick = vm::dismissMessage))
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // Copying these into locals lets the null checks in the when below smart-cast them.
        val checker = d.checker; val cube = d.cubeEval
        // A checker play with candidates takes precedence over a cube evaluation; if neither
        // applies, nothing is drawn below the spacer.
        when {
            // Tapping the selected row clears the selection: with st.candidate 2, tapping 2 sends
            // null, and tapping 3 sends 3.
            checker != null && checker.candidates.isNotEmpty() -> CandidateList(
                d.board, d.player, checker, st.factor, checker.playedIndex, 8,
                st.candidate, true, colors.human, colors.cpu, colors.humanRim, colors.cpuRim,
                { idx, c -> toggleCandidate(vm, st, idx, c) }
            )
            // For example, when player 1 is responding, (false) != true gives currentIsHuman =
            // true.
            cube != null -> CubeTable(
                cube, d.kind, st.factor, d.beavers, colors = colors,
                rollerHuman = (d.player == 0) != d.kind.isResponse
            )
        }
    }
}

/*
 * Builds a muted caption for a saved blunder from its stored game entity and decision, and passes
 * the score part to ScoreText. Both layouts read the same fields but word them differently: the
 * stacked one always names the cube, while the single row adds it only when the value is above 1.
 */
/**
 * The blunder's context: the format (match length or unlimited), the
 * opponent's level, the match score when it is a match, the Crawford and
 * cube state, and the date the game was played.
 *
 * Two layouts share the same content via [threeLines]:
 *  - **single-row** (`threeLines = false`): the summary, the score and the
 *    rest flow into one wrapping row of up to [maxLines] lines; the cube is
 *    only mentioned once it has been turned.
 *  - **three-line** (`threeLines = true`): the summary line, the score with
 *    Crawford/cube, and the date are stacked top-aligned in one column.
 */
@Composable
internal fun BlunderContext(
    b: SavedBlunder,
    colors: BoardColors,
    style: TextStyle,
    maxLines: Int = Int.MAX_VALUE,
    threeLines: Boolean = false,
) {
    val e = b.entity
    val d = b.decision
    val level = Opponent.name(e.cpuLevel)
    if (threeLines) {
        val muted = MaterialTheme.colorScheme.onSurfaceVariant
        // A matchLength of 0 means unlimited play, so no score is passed. For example, 7 gives
        // "7-pt match" and d.score, while 0 gives "Unlimited" and null.
        val hasScore = e.matchLength != 0
        // Stacked top-aligned, one line each; the summary line ellipsizes
        // if it doesn't fit.
        androidx.compose.foundation.layout.Column(
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start,
        ) {
            androidx.compose.material3.Text(
                text = (if (e.opponent) "Opponent's · " else "") +
                    (if (hasScore) "${e.matchLength}-pt match" else "Unlimited") +
                    " vs $level",
                color = muted,
                style = style,
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            )
            // Unlike the single-row text, this line always shows the cube value, even 1. For
            // example, a Crawford game in a 5-pt match at cube 1 reads "Crawford · cube 1".
            com.pellevan.backgammonplyground.ui.components.ScoreText(
                before = "",
                score = if (hasScore) d.score else null,
                after = (if (hasScore && d.crawford) "Crawford · " else "") + "cube ${d.cube.value}",
                colors = colors,
                style = style,
                color = muted,
                maxLines = 1,
                matchLength = e.matchLength,
            )
            // playedAt goes to java.util.Date as epoch milliseconds and is formatted in the device
            // locale's medium date style.
            androidx.compose.material3.Text(
                text = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM)
                    .format(java.util.Date(e.playedAt)),
                color = muted,
                style = style,
                maxLines = 1,
            )
        }
        // Returning here keeps the single-row ScoreText below from also being composed.
        return
    }
    val fmt = buildString {
        if (e.opponent) append("Opponent's · ")
        if (e.matchLength == 0) append("Unlimited") else append("${e.matchLength}-pt match")
    }
    val hasScore = e.matchLength != 0
    val suffix = buildString {
        if (hasScore && d.crawford) append(" Crawford")
        // For example, a cube value of 2 appends " · cube 2", and a value of 1 appends nothing.
        if (d.cube.value > 1) append(" · cube ${d.cube.value}")
        // This separator is always added before the date, so the suffix starts with " · " even
        // without Crawford or cube text.
        append(" · ")
        append(
            java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM)
                .format(java.util.Date(e.playedAt)),
        )
    }
    // The prefix ends in " · " only when a score follows. For example, unlimited play reads
    // "Unlimited vs level" and then " · date" from the suffix.
    com.pellevan.backgammonplyground.ui.components.ScoreText(
        before = "$fmt vs $level" + if (hasScore) " · " else "",
        score = if (hasScore) d.score else null,
        after = suffix,
        colors = colors,
        style = style,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = maxLines,
        matchLength = e.matchLength,
        awayBefore = (if (e.opponent) "Opponent's · " else "") + "vs $level · ",
    )
}

/*
 * Moves one saved blunder from the review list into the positions repository, passing a suspending
 * Jacoby lookup that both filing calls receive, then deletes it.
 */
// Suspending action that keeps a blunder from the review screen.

/** Keep a blunder: file it with the positions repository (as a split blunder when
 *  split is set and it has no CHECKER or CUBE label), then remove it from the blunders. */
suspend fun keepBlunder(app: PlyGroundApp, b: SavedBlunder, split: Boolean) {
    // A match that can't be found counts as played with the Jacoby rule.
    val isJacoby: suspend (Long?) -> Boolean = { matchId: Long? -> matchId?.let { app.repository.match(it) }?.jacoby ?: true }
    val blocking = "CHECKER" in b.labels || "CUBE" in b.labels
    // For example, with split set and labels containing CUBE, the blunder still goes to
    // fileErrors, with split passed as true.
    if (split && !blocking) app.positions.addBlunders(listOf(b), -1L, isJacoby)
    else app.positions.fileErrors(listOf(b), split, isJacoby)
    // Runs only after filing returns, so if filing throws, the blunder stays saved.
    app.repository.removeBlunder(b.entity.id)
}

/*
 * Shows saved blunders in a lazy column whose rows come from blunderListContent, or an empty-state
 * text when the list is empty; the same modifier goes to whichever is shown.
 */
/**
 * Lists the given blunders, or shows an empty-state message when there are none.
 */
@Composable
fun BlunderList(
    blunders: List<SavedBlunder>,
    /** Without it, a row opens its blunder on the main window's blunder screen. */
    onOpen: ((Long) -> Unit)? = null,
    modifier: Modifier = Modifier,
    filtered: Boolean = false,
    selection: Set<Long>? = null,
    onLongClick: ((Long) -> Unit)? = null,
    colors: BoardColors = BoardColors.gray(),
    mirrored: Boolean = false,
    marked: Boolean = false,
    onKeep: ((SavedBlunder) -> Unit)? = null,
    onDelete: ((SavedBlunder) -> Unit)? = null,
) {
    if (blunders.isEmpty()) {
        // Here marked only picks the message wording, and filtered is only passed on to
        // EmptyListText.
        EmptyListText(if (marked) "No marked positions." else "No new errors.", filtered, modifier)
        return
    }
    val shell = LocalShell.current
    LazyColumn(modifier) {
        // The LazyColumn's list scope goes in explicitly as the last argument, so the rows are
        // added to this column.
        blunderListContent(
            blunders,
            selection,
            onOpen ?: { id -> shell.open("blunder/$id?marked=$marked") },
            onLongClick,
            onKeep,
            onDelete,
            colors,
            mirrored,
            this
        )
    }
}

// One row per blunder, keyed by its id.
private fun blunderListContent(
    blunders: List<SavedBlunder>,
    selection: Set<Long>?,
    onOpen: (Long) -> Unit,
    onLongClick: ((Long) -> Unit)?,
    onKeep: ((SavedBlunder) -> Unit)?,
    onDelete: ((SavedBlunder) -> Unit)?,
    colors: BoardColors,
    mirrored: Boolean,
    scope: LazyListScope,
) {
    val row = BlunderListItem(blunders, selection, onOpen, onLongClick, onKeep, onDelete, colors, mirrored)
    scope.items(blunders.size, key = { blunders[it].entity.id }) { i -> row(this, i) }
}
