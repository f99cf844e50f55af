/*
 * The Analyze Position screen: the board, which edits the position or, in play mode, takes the play
 * to rank, and beside it a panel with the position's dice, cube and match, the ID import and
 * export, the engine and depth, the analysis with its candidate list or cube table, and the
 * hand-over to the deep dive. Every change goes through PositionViewModel; this file only connects
 * its calls to the board, the panel widgets and the menu commands.
 */
package com.pellevan.backgammonplyground.ui.position

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.core.CubeChoice
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.ui.board.BoardView
import com.pellevan.backgammonplyground.ui.board.DiceView
import com.pellevan.backgammonplyground.ui.board.boardColorsFor
import com.pellevan.backgammonplyground.ui.components.AnalysisLevelPicker
import com.pellevan.backgammonplyground.ui.components.CandidateList
import com.pellevan.backgammonplyground.ui.components.CubeTable
import com.pellevan.backgammonplyground.ui.positions.SaveToPositionsDialog
import com.pellevan.backgammonplyground.ui.shell.Cmd
import com.pellevan.backgammonplyground.ui.shell.RegisterCommand
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** Width over height of the board, as the other board screens draw it. */
private const val BOARD_ASPECT = 1.38f

/**
 * Composes the screen from the view model's state. It registers the menu commands, opens the save
 * and import dialogs while their flags are set, and lays out the panel and board in a row. Each
 * recomposition reads the latest state, so every command's enabled flag follows it.
 */
@Composable
fun PositionScreen(vm: PositionViewModel) {
    // Collecting the state flow makes each state change recompose this screen, and the board and
    // panel it passes st to.
    val st by vm.state.collectAsState()
    // True while the position ID dialog is open.
    var importing by remember { mutableStateOf(false) }
    // In play mode Undo takes back the last step of the play, otherwise the last edit.
    RegisterCommand(Cmd.UNDO, if (st.playMode) st.steps.isNotEmpty() else st.canUndo) {
        // The branch is chosen from st at the moment the command runs. It is the same test the
        // enabled flag above uses, so a play step is never confused with an edit.
        if (st.playMode) vm.undoPlayStep() else vm.undo()
    }
    // The Boolean picks the ID format: true copies an XGID and false a GNU ID, as the panel's copy
    // buttons also do.
    RegisterCommand(Cmd.COPY_XGID) { copyText(vm.exportId(true)) }
    RegisterCommand(Cmd.COPY_GNU_ID) { copyText(vm.exportId(false)) }
    // Only sets the flag; the import dialog appears on the next recomposition, through the check
    // further down.
    RegisterCommand(Cmd.IMPORT_XGID) { importing = true }
    // Deep dive is enabled once there is a checker analysis or a cube evaluation, the same test
    // the panel's button uses.
    RegisterCommand(Cmd.DEEP_DIVE, st.checker != null || st.cubeEval != null) { vm.deepDive() }
    // Save to My positions: the position as a study card, with the analysis shown; none while the
    // position has a problem.
    var saving by remember { mutableStateOf(false) }
    // Keyed on st, so vm.study() runs again for each new state rather than on every recomposition.
    // A null result disables the save command and keeps the dialog from showing.
    val study = remember(st) { vm.study() }
    RegisterCommand(Cmd.SAVE_POSITION, study != null) { saving = true }
    // The dialog needs both the flag and a study. The attached analysis is null when neither a
    // checker result nor a cube evaluation exists.
    if (saving && study != null) SaveToPositionsDialog(
        vm.app, study, "Analyze position", emptySet(), null, {}, onDismiss = { saving = false },
        analysis = PositionAnalysis(st.checker, st.cubeEval).takeIf { st.checker != null || st.cubeEval != null },
    )
    // vm::import returns null on success, which closes the dialog; otherwise the dialog shows the
    // reason it returns.
    if (importing) PositionIdImportDialog(vm::import) { importing = false }
    // Exactly one of the two panel calls runs for any value of railRight: on the left when it is
    // false, on the right when it is true.
    Row(Modifier.fillMaxSize().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        if (!st.settings.railRight) PositionPanel(st, vm) { importing = true }
        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
            // The box takes all the width the fixed-width panel leaves. The aspect ratio then sets
            // the board's height from that width: a board 690 dp wide is 500 dp tall.
            PositionBoard(st, vm, Modifier.fillMaxWidth().aspectRatio(BOARD_ASPECT))
        }
        if (st.settings.railRight) PositionPanel(st, vm) { importing = true }
    }
}

/** The board: an editor of checkers and bar, or in play mode the entry of the play to rank. */
@Composable
private fun PositionBoard(st: PositionState, vm: PositionViewModel, modifier: Modifier) {
    // The board drawn is shownBoard, while the candidate list further down is given st.board.
    val board = st.shownBoard
    val entry = st.entry
    // Play mode without an entry counts as not playing, so taps and swipes go to the editor
    // callbacks instead.
    val playing = st.playMode && entry != null
    // The !! on both dice assumes that hasDice means both dice are set. Movable checkers are
    // offered only in play mode while st.play is still null. Pips are counted for players 0 and 1
    // only when the setting asks for them.
    BoardView(
        board = board,
        modifier = modifier,
        colors = boardColorsFor(st.settings),
        dice = if (st.hasDice) listOf(DiceView(st.onRoll, listOf(st.dice[0]!!, st.dice[1]!!))) else emptyList(),
        cube = st.ctx().cube,
        cubeOffered = st.isOffered,
        crawford = st.isCrawford,
        crawfordSign = st.settings.crawfordSign,
        movable = if (playing && st.play == null) entry!!.movable(st.steps) else emptySet(),
        pips = if (st.settings.showPips) listOf(board.pipCount(0), board.pipCount(1)) else null,
        onTap = if (playing) vm::tapPlay else null,
        onDrag = if (playing) vm::dragPlay else null,
        onRoll = st.onRoll,
        dragPlayer = st.onRoll,
        mirrored = st.settings.mirrorBoard,
        // Point 24 is the bar, where the tap or swipe names the player.
        onEditTap = if (playing) null else { p, slot, bar -> if (p == 24) vm.tapBar(bar, slot) else vm.tapPoint(p, slot) },
        onEditSwipe = if (playing) null else { p, steps, bar -> if (p == 24) vm.swipeBar(bar, steps) else vm.swipePoint(p, steps) },
    )
}

/**
 * A 380 dp column that scrolls as a whole. From top to bottom it shows the title, any message, the
 * editor outside play mode, the ID buttons, engine and depth, the analyze buttons, the decision
 * entry and the analysis.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PositionPanel(st: PositionState, vm: PositionViewModel, onImport: () -> Unit) {
    Column(
        Modifier.width(380.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Analyze position", style = MaterialTheme.typography.titleMedium)
        // A message stays shown until it is tapped; the tap calls dismissMessage.
        st.message?.let {
            Text(it, Modifier.clickable(onClick = vm::dismissMessage),
                color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }
        // The editor is hidden in play mode, so the position can't be changed while a play is
        // being entered.
        if (!st.playMode) PositionEditor(st, vm)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onImport) { Text("Import ID…") }
            OutlinedButton({ copyText(vm.exportId(true)) }) { Text("Copy XGID") }
            OutlinedButton({ copyText(vm.exportId(false)) }) { Text("Copy GNU ID") }
        }
        // The engine and both depths are passed in together; user changes come back through
        // setEngine and setLevel.
        AnalysisLevelPicker(st.engine, vm::setEngine, st.checkerDepth, st.cubeDepth, vm::setLevel)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.Center) {
            // Analyze is disabled while a run is in progress, and the spinner beside it shows for
            // the same time.
            OutlinedButton({ vm.analyze() }, enabled = !st.analyzing) { Text("Analyze") }
            OutlinedButton(vm::deepDive, enabled = st.checker != null || st.cubeEval != null) { Text("Deep dive") }
            if (st.analyzing) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        }
        DecisionEntry(st, vm)
        // With these arguments this call resolves to the private composable below, not the core
        // PositionAnalysis class built in PositionScreen.
        PositionAnalysis(st, vm)
    }
}

/** Checkers, player on roll, dice, cube and match of the position being set up. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PositionEditor(st: PositionState, vm: PositionViewModel) {
    // Player 0 is you and player 1 the opponent throughout this file: for brush, onRoll, dice
    // owner, cube owner and score.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Chip("Your checkers", st.brush == 0) { vm.setBrush(0) }
        Chip("Opponent's", st.brush == 1) { vm.setBrush(1) }
        TextButton(vm::clear) { Text("Clear") }
        TextButton(vm::startPosition) { Text("Start") }
        TextButton(vm::swapSides) { Text("Swap sides") }
        TextButton(vm::undo, enabled = st.canUndo) { Text("Undo") }
    }
    Check("Swipe the other way", st.settings.oppositeSwipe, vm::setOppositeSwipe)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("On roll:", Modifier.align(Alignment.CenterVertically))
        Chip("You", st.onRoll == 0) { vm.setOnRoll(0) }
        Chip("Opponent", st.onRoll == 1) { vm.setOnRoll(1) }
    }
    // Tapping a chosen die again unsets it; no dice is a cube decision.
    for (i in 0..1) FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Die ${i + 1}:", Modifier.align(Alignment.CenterVertically))
        // If die 1 is 3, tapping 3 again calls setDie(0, null), and tapping 5 calls setDie(0, 5).
        for (v in 1..6) Chip("$v", st.dice[i] == v) { vm.setDie(i, if (st.dice[i] == v) null else v) }
    }
    // Enabled while either die is set.
    TextButton(vm::clearDice, enabled = st.dice.any { it != null }) { Text("No dice: cube decision") }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Cube:", Modifier.align(Alignment.CenterVertically))
        // Changing the value keeps the current owner. The owner row below appears only once the
        // value exceeds 1, so a cube at 1 offers no owner choice here.
        for (v in listOf(1, 2, 4, 8, 16, 32, 64)) Chip("$v", st.cube.value == v) { vm.setCube(v, st.cube.owner) }
    }
    if (st.cube.value > 1) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Owner:", Modifier.align(Alignment.CenterVertically))
        Chip("You", st.cube.owner == 0) { vm.setCube(st.cube.value, 0) }
        Chip("Opponent", st.cube.owner == 1) { vm.setCube(st.cube.value, 1) }
    }
    // The offer box appears only when hasDice is false.
    if (!st.hasDice) Check("Double offered", st.offered, vm::setOffered)
    // Length 0 is the money game. Minus stops at 0, so from 1 it gives 0 and then stays at 0; plus
    // has no cap here.
    Stepper(if (st.matchLength == 0) "Money game" else "${st.matchLength}-point match",
        { vm.setMatchLength((st.matchLength - 1).coerceAtLeast(0)) }, { vm.setMatchLength(st.matchLength + 1) })
    if (st.matchLength > 0) {
        // Scores are passed without clamping: from 0, minus sends setScore(0, -1). Any limit is
        // left to the view model.
        Stepper("Your score ${st.score[0]}", { vm.setScore(0, st.score[0] - 1) }, { vm.setScore(0, st.score[0] + 1) })
        Stepper("Opponent's score ${st.score[1]}", { vm.setScore(1, st.score[1] - 1) }, { vm.setScore(1, st.score[1] + 1) })
        // The Crawford box shows only when crawfordPossible holds; the Jacoby box shows only in
        // money games.
        if (st.crawfordPossible) Check("Crawford game", st.crawford, vm::setCrawford)
    } else {
        Check("Jacoby rule", st.jacoby, vm::setJacoby)
    }
}

/** The play or cube action the user picks, which the analysis then ranks or marks. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DecisionEntry(st: PositionState, vm: PositionViewModel) {
    // With dice, the play is entered on the board. Without dice, cube choices appear only once a
    // cube evaluation exists.
    if (st.hasDice) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Chip("Enter a play", st.playMode) { vm.setPlayMode(!st.playMode) }
            if (st.playMode) {
                TextButton(vm::undoPlayStep, enabled = st.steps.isNotEmpty()) { Text("Undo step") }
                TextButton(vm::clearDecision) { Text("Clear") }
            }
        }
    } else if (st.cubeEval != null) {
        // When a double is offered, only the answers are listed; otherwise the three doubling
        // actions are.
        val choices = if (st.isOffered) listOf(CubeChoice.TAKE, CubeChoice.PASS)
        else listOf(CubeChoice.NO_DOUBLE, CubeChoice.DOUBLE_TAKE, CubeChoice.DOUBLE_PASS)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tapping the chosen chip again sends null and clears the choice. With TAKE chosen,
            // tapping TAKE gives setCubeChoice(null), and tapping PASS gives PASS.
            choices.forEach { c -> Chip(c.label, st.cubeChoice == c) { vm.setCubeChoice(c.takeIf { st.cubeChoice != it }) } }
        }
    }
}

/** The analysis: the ranked plays (a long click searches a play as deep as the best) or the cube table. */
@Composable
private fun PositionAnalysis(st: PositionState, vm: PositionViewModel) {
    val colors = boardColorsFor(st.settings)
    // One error factor, from the match length (0 for money), is passed to both the candidate list
    // and the cube table.
    val factor = XgRules.errorFactor(st.matchLength)
    val checker = st.checker
    val cube = st.cubeEval
    when {
        // Candidates are shown only when the list is non-empty. A checker result with no
        // candidates falls through to the cube table if one exists, or shows nothing. A negative
        // selected index is passed as null.
        checker != null && checker.candidates.isNotEmpty() -> CandidateList(
            st.board, st.onRoll, checker, factor, st.playIndex, 8,
            st.selected.takeIf { it >= 0 }, true, colors.human, colors.cpu, colors.humanRim, colors.cpuRim,
            onSelect = { i, _ -> vm.select(i) },
            playedLabel = "your play",
            onDeepen = { i, _ -> vm.deepen(i) },
        )
        // When a double is offered, the table is given the take decision. mine and mineAnswer are
        // the two parts of the user's cube choice, both null when none is picked.
        cube != null -> CubeTable(
            cube, if (st.isOffered) DecisionKind.TAKE else null, factor,
            mine = st.cubeChoice?.kind, colors = colors, rollerHuman = st.onRoll == 0,
            mineAnswer = st.cubeChoice?.answer,
        )
    }
}

/** Reads a position ID; [read] gives null once the position is set, else the reason it can't be. */
@Composable
private fun PositionIdImportDialog(read: (String) -> String?, onDismiss: () -> Unit) {
    // The state lives only while the dialog is composed, so each time it is reopened it starts
    // empty and without an error.
    var text by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // The text is trimmed before reading, so spaces around a pasted ID are not passed to read.
    val import = {
        val e = read(text.trim())
        if (e == null) onDismiss() else error = e
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Import XGID or GNU ID") },
        text = {
            Column {
                // Any edit clears the shown error.
                OutlinedTextField(text, { text = it; error = "" }, Modifier.fillMaxWidth(), singleLine = true)
                if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { TextButton(import, enabled = text.isNotBlank()) { Text("Import") } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}

/**
 * A filter chip whose selected flag shows which option of a group is current.
 */
@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) =
    FilterChip(selected, onClick, label = { Text(label) })

/**
 * Tapping the box calls onChange with the new checked value; the shown state comes only from
 * checked.
 */
@Composable
private fun Check(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange)
        Text(label)
    }

/**
 * The label sits between a minus and a plus button; any range limits are left to the two
 * callbacks.
 */
@Composable
private fun Stepper(label: String, onLess: () -> Unit, onMore: () -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onLess) { Text("−") }
        Text(label)
        TextButton(onMore) { Text("+") }
    }

/** Puts [text] on the system clipboard. */
private fun copyText(text: String) =
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
