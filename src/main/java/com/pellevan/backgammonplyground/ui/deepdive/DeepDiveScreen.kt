/*
 * The deep-dive screen: the board beside a panel that first builds the experiment (the decisions
 * followed, one or two dimensions to vary, their score ranges or checker slots, and the analysis
 * depth), then runs it with progress and a stop, and shows each version's row of losses as a grid,
 * with the selected version's analysis, opening it in position analysis, and saving the versions
 * as a set. Every change goes through DeepDiveViewModel; this file only connects its calls to the
 * board, the panel widgets and the menu commands.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DeepDive
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.ui.board.BoardView
import com.pellevan.backgammonplyground.ui.board.DiceView
import com.pellevan.backgammonplyground.ui.board.boardColorsFor
import com.pellevan.backgammonplyground.ui.components.AnalysisLevelPicker
import com.pellevan.backgammonplyground.ui.components.CandidateList
import com.pellevan.backgammonplyground.ui.components.CubeTable
import com.pellevan.backgammonplyground.ui.components.DeepDiveIcon
import com.pellevan.backgammonplyground.ui.components.eq
import com.pellevan.backgammonplyground.ui.shell.BOARD_ASPECT
import com.pellevan.backgammonplyground.ui.shell.Cmd
import com.pellevan.backgammonplyground.ui.shell.RegisterCommand
import java.util.Locale

/**
 * Lays out the board in the flexible left area and a fixed 440 dp scrolling panel on the right.
 * The panel shows either the setup or the results, chosen by st.hasResults, so the setup widgets
 * disappear as soon as any results exist. The save dialog belongs to this screen: saving is set by
 * the results panel and cleared by the dialog's own dismiss callback.
 */
@Composable
fun DeepDiveScreen(viewModel: DeepDiveViewModel, onBack: () -> Unit, onOpenSettings: () -> Unit) {
    // Every new DeepDiveState the view model emits recomposes the screen, so each widget below
    // reads the current state and sends changes only through view model calls.
    val st by viewModel.state.collectAsState()
    // True while the save-as-set dialog is open.
    var saving by remember { mutableStateOf(false) }
    // The shell's close-view command does the same as the Back button in the header, so either
    // path leaves the screen through onBack.
    RegisterCommand(Cmd.CLOSE_VIEW, label = "Back") { onBack() }
    // The dialog is placed before the Row but opens as its own window, so its place in the tree
    // does not affect the layout.
    if (saving) SaveVersionsDialog(viewModel) { saving = false }
    Row(Modifier.fillMaxSize().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
            // The board fills the width of the left area at BOARD_ASPECT and is centred vertically
            // in the space left over.
            DiveBoard(st, viewModel, Modifier.fillMaxWidth().aspectRatio(BOARD_ASPECT))
        }
        Column(
            Modifier.width(440.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DeepDiveIcon(null, Modifier.size(24.dp))
                Text(" Deep dive", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                TextButton(onOpenSettings) { Text("Settings") }
                TextButton(onBack) { Text("Back") }
            }
            // A message stays on screen until it is clicked, which calls dismissMessage.
            st.message?.let {
                Text(it, Modifier.clickable(onClick = viewModel::dismissMessage),
                    color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
            // The results panel gets a callback rather than the flag itself, so only this
            // composable decides when the dialog is shown.
            if (st.hasResults) DiveResults(st, viewModel) { saving = true } else DiveSetup(st, viewModel)
        }
    }
}

/** The base position while setting up (taps edit the checker slots), else the selected version. */
@Composable
private fun DiveBoard(st: DeepDiveState, vm: DeepDiveViewModel, modifier: Modifier) {
    // Nothing is drawn until the first settings value gives the board colours.
    val settings = vm.app.settings.settings.collectAsState(initial = null).value ?: return
    // getOrNull sends an out-of-range selection, for example before any version exists, back to
    // the base position.
    val p = st.versions.getOrNull(st.selected)?.position ?: st.base
    // The slots of the dimension being edited flag the points their checkers may stand on.
    val flagged = if (st.hasResults) emptySet() else st.dims.getOrNull(st.editDim)?.slots.orEmpty()
        .flatMap { s -> s.targets.map { if (s.player == 0) it else 23 - it } }.toSet()
    // Once results exist, onTap is null and the board only displays. Dice appear only when the
    // position has them, as a single view at index 0. The Crawford mark is shown only in a match.
    // Pips are listed for players 0 and 1 in that order.
    BoardView(
        board = p.board,
        modifier = modifier,
        colors = boardColorsFor(settings),
        dice = p.dice?.let { listOf(DiceView(0, listOf(it.d1, it.d2))) }.orEmpty(),
        cube = p.setup.cube,
        cubeOffered = p.doubled,
        crawford = p.setup.matchLength > 0 && p.setup.crawford,
        pips = listOf(p.board.pipCount(0), p.board.pipCount(1)),
        onTap = if (st.hasResults) null else vm::tapPoint,
        onRoll = p.setup.onRoll,
        flagged = flagged,
        mirrored = settings.mirrorBoard,
    )
}

/** Builds the experiment: what is followed, what varies, and how deep it is analysed. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DiveSetup(st: DeepDiveState, vm: DeepDiveViewModel) {
    Text("Follow", style = MaterialTheme.typography.titleSmall)
    // The cube-scope chips appear only when the base position is not a checker decision.
    if (!st.base.isChecker) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        DeepDive.CubeScope.entries.forEach { v -> Chip(v.label, st.cubeView == v) { vm.setCubeView(v) } }
    }
    // One row per decision offered; chip k puts it in column k, or takes it out again.
    st.options.forEach { t ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(st.text(t), Modifier.weight(1f))
            // Chip k is on when column k follows this decision. Tapping an on chip clears column
            // k, and tapping an off chip puts the decision there; any other column holding it is
            // left to the view model.
            for (k in 0 until DeepDive.MAX_TRACKED) {
                val on = st.tracked.getOrNull(k) == t
                Chip("${k + 1}", on) { vm.setTracked(k, if (on) null else t) }
            }
        }
    }
    // Beavers are offered only for cube decisions in money play, and matchLength 0 means money.
    if (!st.base.isChecker && st.base.setup.matchLength == 0) Check("Beavers", st.beavers, vm::setBeavers)
    st.dims.forEachIndexed { d, dim -> DimEditor(st, vm, d, dim) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A second change can be added only while fewer than two exist. Both scores appears only
        // in a match.
        if (st.dims.size < 2) TextButton(vm::addDim) { Text("Add a second change") }
        if (st.base.setup.matchLength > 0) TextButton(vm::bothScores) { Text("Both scores") }
    }
    val engine = st.engine
    val checker = st.checkerDepth
    val cube = st.cubeDepth
    // The picker is shown only when the engine and both depths are known. Each callback replaces
    // its own part and passes the other parts through from the current state.
    if (engine != null && checker != null && cube != null) AnalysisLevelPicker(
        engine, { vm.setAnalysis(it, checker, cube) }, checker, cube, { c, k -> vm.setAnalysis(engine, c, k) },
    )
    // A problem replaces the version count and disables Start, which is also disabled while a run
    // is going.
    Text(st.problem ?: "${st.planned} versions", style = MaterialTheme.typography.bodySmall)
    OutlinedButton(vm::start, enabled = st.problem == null && !st.running) { Text("Start") }
}

/** One dimension: its mode, and its score range or its checker slots. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DimEditor(st: DeepDiveState, vm: DeepDiveViewModel, d: Int, dim: DimSetup) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The selected chip marks editDim, which drives the board's flagged points and which slot
        // buttons appear. Only the second change (d == 1) has Remove, so the first can never be
        // removed here.
        Chip("Change ${d + 1}", st.editDim == d) { vm.selectDim(d) }
        if (d == 1) TextButton(vm::removeDim) { Text("Remove") }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        DiveMode.offered.forEach { m -> Chip(m.label, dim.mode == m) { vm.setMode(d, m) } }
    }
    // Score mode shows the range editor and checker modes show the slots. A mode that is neither
    // shows nothing further.
    if (dim.mode == DiveMode.SCORE) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Chip("Your score", dim.scorePlayer == 0) { vm.setScorePlayer(d, 0) }
            Chip("Opponent's", dim.scorePlayer == 1) { vm.setScorePlayer(d, 1) }
        }
        // A from of 0 starts at the match length.
        Stepper("From ${if (dim.from <= 0) "the match length" else "${dim.from}-away"}",
            { vm.setScoreRange(d, (dim.from - 1).coerceAtLeast(0), dim.to, dim.money) },
            { vm.setScoreRange(d, dim.from + 1, dim.to, dim.money) })
        // Lowering From stops at 0, which the label shows as the match length, so 1-away minus one
        // reads From the match length. Lowering To stops at 1. Raising either has no bound here.
        Stepper("To ${dim.to}-away",
            { vm.setScoreRange(d, dim.from, (dim.to - 1).coerceAtLeast(1), dim.money) },
            { vm.setScoreRange(d, dim.from, dim.to + 1, dim.money) })
        FlowRow {
            // Money travels with the range call. Each kind box sends its new value with the other
            // two kinds unchanged.
            Check("Money", dim.money) { vm.setScoreRange(d, dim.from, dim.to, it) }
            Check("Pre-Crawford", dim.pre) { vm.setScoreKinds(d, it, dim.crawford, dim.post) }
            Check("Crawford", dim.crawford) { vm.setScoreKinds(d, dim.pre, it, dim.post) }
            Check("Post-Crawford", dim.post) { vm.setScoreKinds(d, dim.pre, dim.crawford, it) }
        }
    } else if (dim.checkers) {
        Text("Tap a checker, then the points it may stand on.", style = MaterialTheme.typography.bodySmall)
        dim.slots.forEachIndexed { i, s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The chip is on only when this dimension is being edited and slot i is the slot
                // under edit. Its label counts the target points, not the checkers.
                Chip("${if (s.player == 0) "Yours" else "Opponent's"} on ${DeepDive.shown(s.player, s.from)}: " +
                    "${s.targets.size} points", st.editDim == d && st.editing == i) { vm.editSlotAt(d, i) }
                // Count changes by one either way with no bound here; any limit is the view
                // model's.
                Stepper("×${s.count}", { vm.setCount(d, i, s.count - 1) }, { vm.setCount(d, i, s.count + 1) })
                TextButton({ vm.removeSlot(d, i) }) { Text("Remove") }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton({ vm.addSlot(d) }) { Text("Add checkers") }
            // The point buttons appear only while this dimension is edited and editing indexes
            // below the slot count.
            if (st.editDim == d && st.editing < dim.slots.size) {
                TextButton(vm::allOpenPoints) { Text("All open points") }
                TextButton(vm::clearPoints) { Text("Clear points") }
            }
        }
    }
}

/** The run's progress, the grid of versions and the selected version's analysis. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DiveResults(st: DeepDiveState, vm: DeepDiveViewModel, onSave: () -> Unit) {
    if (st.running) {
        // The total shown is the larger of passLeft and passDone, so the text never reads more
        // done than there are. The bar divides done by left and shows 0 when nothing is left.
        Text("Analyzing${st.passLabel?.let { " at $it" }.orEmpty()}: ${st.passDone} of ${maxOf(st.passLeft, st.passDone)}")
        LinearProgressIndicator({ if (st.passLeft > 0) st.passDone.toFloat() / st.passLeft else 0f }, Modifier.fillMaxWidth())
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // While running, the only way out is Stop; after the run, reset returns to the setup.
        if (st.running) OutlinedButton(vm::stop) { Text("Stop") }
        else OutlinedButton(vm::reset) { Text("Change the setup") }
        // Saving is blocked during a run, and the label becomes Saved once st.saved is set.
        OutlinedButton(onSave, enabled = !st.running) { Text(if (st.saved) "Saved" else "Save as a set…") }
        if (st.secondary != null) TextButton(vm::swapAxes) { Text("Swap axes") }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        GridMode.entries.forEach { m -> Chip(m.label, st.gridMode == m) { vm.setGridMode(m) } }
        Check("Best only", st.bestOnly, vm::setBestOnly)
        // Absolute is offered only in equity mode, where it switches cellText between equity and
        // negated loss.
        if (st.gridMode == GridMode.EQUITY) Check("Absolute", st.absolute, vm::setAbsolute)
    }
    // The followed decisions in their colours; tapping one makes it the focus of the numbers.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Empty columns are skipped but k keeps its value, so each chip keeps the colour and focus
        // slot of its column.
        st.tracked.forEachIndexed { k, t ->
            if (t != null) Chip(st.text(t), st.focusSlot == k, st.colorOf(k)) { vm.setFocus(k) }
        }
    }
    val sec = st.secondary
    if (sec != null) FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each label on the secondary axis selects slice j, which picks the row of versions listed
        // below.
        st.axes.getOrNull(sec).orEmpty().forEachIndexed { j, label -> Chip(label, st.slice == j) { vm.selectSlice(j) } }
    }
    // st.row maps each primary index pi to a version index or null. Null entries are skipped, and
    // the label is taken from the primary axis at pi.
    st.row.forEachIndexed { pi, i ->
        if (i != null) VersionRow(st, vm, i, st.axes.getOrNull(st.primary)?.getOrNull(pi).orEmpty())
    }
}

/** One version: its label, its cell and number, and when selected its analysis and actions. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun VersionRow(st: DeepDiveState, vm: DeepDiveViewModel, i: Int, label: String) {
    val selected = i == st.selected
    Row(
        Modifier.fillMaxWidth().clickable { vm.tapRow(i) }
            .then(if (selected) Modifier.border(2.dp, MaterialTheme.colorScheme.primary) else Modifier)
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        GridCell(st, i, Modifier.size(44.dp, 24.dp))
        Text(label + if (i == st.baseIndex) " (as played)" else "", Modifier.weight(1f))
        Text(cellText(st, i), style = MaterialTheme.typography.bodySmall)
    }
    // The early return means only the selected row, with its details open, shows the analysis and
    // the action buttons.
    if (!selected || !st.detailsOpen) return
    val r = st.results.getOrNull(i)
    val p = st.versions[i].position
    when {
        // A failed result is reported before the missing-analysis check; otherwise the best text
        // is followed by whatever analysis exists.
        r?.failed == true -> Text("The analysis of this version failed.")
        r?.analysis == null -> Text("Not analyzed yet.")
        else -> {
            Text("Best: ${st.bestText(i)}" + if (st.versionPartial(i)) " (partial)" else "")
            // The same error factor, from the match length, goes to both the candidate list and
            // the cube table.
            val factor = XgRules.errorFactor(p.setup.matchLength)
            r.analysis.checker?.takeIf { it.candidates.isNotEmpty() }?.let {
                CandidateList(p.board, 0, it, factor, null, 6, playedLabel = null)
            }
            r.analysis.cube?.let {
                // A position with a double offered is shown as a take decision. Beavers count only
                // in money play.
                CubeTable(it, if (p.doubled) DecisionKind.TAKE else null, factor, st.beavers && p.setup.matchLength == 0)
            }
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton({ vm.openInAnalysis(i) }) { Text("Open in analysis") }
        TextButton({ vm.reanalyzeVersion(i) }, enabled = !st.running) { Text("Analyze again") }
        // A Deepen button appears for each column where shallowDepth is not null. The !! relies on
        // such a column always following a decision.
        st.tracked.indices.forEach { k ->
            vm.shallowDepth(i, k)?.let { TextButton({ vm.deepen(i, k) }) { Text("Deepen ${st.text(st.tracked[k]!!)}") } }
        }
    }
}

/** A version's cell: the full cube verdict's colour, or the followed decisions drawn by grid fill. */
@Composable
private fun GridCell(st: DeepDiveState, i: Int, modifier: Modifier) {
    val grey = MaterialTheme.colorScheme.surfaceVariant
    // With the full cube shown, a version's cube verdict colours the whole cell and the loss parts
    // are not drawn.
    val verdict = if (st.fullCube) st.cubeBestOf(i) else null
    val losses = st.losses.getOrNull(i).orEmpty()
    // A loss counts only as a Loss.Value, and with Best only on, only when it is marked best.
    // Anything else becomes null in its column's entry.
    val entries = losses.mapIndexed { k, l -> GridEntry(k, (l as? Loss.Value)?.takeIf { !st.bestOnly || it.best }?.v) }
    // A loss of at most 0.0005 counts as best, and its negation goes to gridParts.
    val best = entries.any { it.loss != null && it.loss <= 0.0005f }
    val parts = gridParts(st.gridFill, entries, st.closeWithin, !best)
    // Parts are laid out in fractions of the cell. In a 44 dp cell, x 0.5 with w 0.5 fills the
    // right 22 dp. Grey parts use the surface colour, and the rest use the colour of their column.
    Canvas(modifier.background(if (verdict == null && parts.greyBackground) grey else Color.Transparent)) {
        if (verdict != null) drawRect(st.colours.cubeBest(verdict))
        else parts.parts.forEach { g ->
            drawRect(if (g.slot == GREY_SLOT) grey else st.colorOf(g.slot),
                Offset(g.x * size.width, g.y * size.height), Size(g.w * size.width, g.h * size.height))
        }
    }
}

/** The number the grid mode shows for version [i]. */
private fun cellText(st: DeepDiveState, i: Int): String = when (st.gridMode) {
    // Colour mode shows the cube verdict's label when the full cube is shown, else the best text.
    GridMode.COLOUR -> if (st.fullCube) st.cubeBestOf(i)?.label.orEmpty() else st.bestText(i)
    GridMode.LEAD -> st.gapOf(i)?.let { eq(it) }.orEmpty() + if (st.leadPartial(i)) "?" else ""
    // Equity mode shows the focus column's equity when Absolute is on, else its loss negated. A
    // partial result gets a trailing question mark, as the lead does.
    GridMode.EQUITY -> (if (st.absolute) st.equityOf(i, st.focusSlot)
        else (st.losses.getOrNull(i)?.getOrNull(st.focusSlot) as? Loss.Value)?.v?.let { -it })
        ?.let { eq(it) }.orEmpty() + if (st.partial(i, st.focusSlot)) "?" else ""
    // Locale.US keeps the digits the same whatever the system locale.
    GridMode.CLOSE -> st.closeOf(i)?.let { String.format(Locale.US, "%d close", it) }.orEmpty()
}

/** Saves the versions the user picks as a new set, under the name given. */
@Composable
private fun SaveVersionsDialog(vm: DeepDiveViewModel, onDismiss: () -> Unit) {
    // The name and choice reset on each opening, because the dialog leaves composition whenever
    // saving is false.
    var name by remember { mutableStateOf("Deep dive") }
    var which by remember { mutableStateOf(DeepDiveViewModel.Which.ALL) }
    // onDismiss is handed to save, so closing after a save is left to the view model; Cancel and
    // outside taps close at once.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Save the versions as a set") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true)
                Chip("All versions", which == DeepDiveViewModel.Which.ALL) { which = DeepDiveViewModel.Which.ALL }
                Chip("Where the first play is not best", which == DeepDiveViewModel.Which.NOT_BEST) {
                    which = DeepDiveViewModel.Which.NOT_BEST
                }
                Chip("The selected version", which == DeepDiveViewModel.Which.SHOWN) { which = DeepDiveViewModel.Which.SHOWN }
            }
        },
        confirmButton = { TextButton({ vm.save(name, which, onDismiss) }) { Text("Save") } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}

/**
 * The optional dot is a 10 dp square of the column colour, drawn as the chip's leading icon.
 */
@Composable
private fun Chip(label: String, selected: Boolean, dot: Color? = null, onClick: () -> Unit) =
    FilterChip(selected, onClick, label = { Text(label) }, leadingIcon = dot?.let { c ->
        { Box(Modifier.size(10.dp).height(10.dp).background(c)) }
    })

/**
 * Both the box and the label text show the checked state; only the box takes the change.
 */
@Composable
private fun Check(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange)
        Text(label)
    }

/**
 * The stepper does not clamp; each caller bounds its own value.
 */
@Composable
private fun Stepper(label: String, onLess: () -> Unit, onMore: () -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onLess) { Text("−") }
        Text(label)
        TextButton(onMore) { Text("+") }
    }
