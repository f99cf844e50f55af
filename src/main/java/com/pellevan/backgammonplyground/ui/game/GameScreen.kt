/*
 * The game screen: the board with the match's dice, cube and moves beside the game panel, with the
 * move chips under the board and the dialogs of play (hand-entered dice, resigning, confirming a
 * double or a pass, a past game's summary). It keeps no game state of its own: every value comes
 * from GameViewModel's state and every action goes back to the view model, so the same actions are
 * also published as the Game and Analysis menu commands, with the arrow keys stepping through the
 * past decisions.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.KeyHandler
import com.pellevan.backgammonplyground.core.CubeState
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.Feedback
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.MoveNotation
import com.pellevan.backgammonplyground.core.Phase
import com.pellevan.backgammonplyground.core.WinType
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.data.MeterMode
import com.pellevan.backgammonplyground.ui.board.ArrowColors
import com.pellevan.backgammonplyground.ui.board.BoardView
import com.pellevan.backgammonplyground.ui.board.DiceView
import com.pellevan.backgammonplyground.ui.board.arrowsFor
import com.pellevan.backgammonplyground.ui.board.boardColorsFor
import com.pellevan.backgammonplyground.ui.components.CandidateList
import com.pellevan.backgammonplyground.ui.components.ChancesBar
import com.pellevan.backgammonplyground.ui.components.ChancesRows
import com.pellevan.backgammonplyground.ui.components.ComposableSingletonsMoveChips
import com.pellevan.backgammonplyground.ui.components.CubeTable
import com.pellevan.backgammonplyground.ui.components.PanelTitle
import com.pellevan.backgammonplyground.ui.components.PlayedBestBar
import com.pellevan.backgammonplyground.ui.components.SeverityBadge
import com.pellevan.backgammonplyground.ui.components.describeAction
import com.pellevan.backgammonplyground.ui.shell.BoardAndPanel
import com.pellevan.backgammonplyground.ui.shell.Cmd
import com.pellevan.backgammonplyground.ui.shell.RegisterCommand

/** The match against the computer, played on the board beside the game panel. */
@Composable
fun GameScreen(
    gameVm: GameViewModel,
    onBack: () -> Unit,
    onOpenReview: (Long) -> Unit,
    onReviewMistakes: (Long, Int) -> Unit,
    onReviewMarked: (Long, Int) -> Unit,
) {
    // st is the view model's state flow collected as Compose state, so every read below recomposes
    // the screen when a new state is emitted; s, m and g are shorthands, and g is null whenever no
    // match is in play.
    val st by gameVm.state.collectAsState()
    val s = st.settings
    val m = st.match
    val g = m?.game
    // Dialogs this screen opens.
    var resigning by remember { mutableStateOf(false) }
    // The cube question waiting for a yes, or null when none is open: the double action sets
    // DOUBLE when settings ask for confirmation, and the panel's Pass button sets PASS through
    // GamePanel's last parameter.
    var confirm by remember { mutableStateOf<Confirm?>(null) }
    var abandoning by remember { mutableStateOf(false) }
    var summaryOpen by remember { mutableStateOf(false) }
    // The latest game-over card, kept for "Last game's summary" once the next game has begun.
    var lastSummary by remember { mutableStateOf<GameOverInfo?>(null) }
    // Keyed on st.gameOver, the effect runs each time a new card arrives and copies it; when
    // gameOver turns null for the next game, the let does nothing, so lastSummary keeps the
    // previous card.
    LaunchedEffect(st.gameOver) { st.gameOver?.let { lastSummary = it } }

    // The board counts as idle only when no work runs, no hand-entered dice are awaited, no past
    // decision is viewed and no candidate play is previewed; Roll and Done both need it.
    val idle = !st.busy && st.diceRequest == null && st.viewing == null && st.preview == null
    // The user may act only while a game exists and autofinish is not playing it.
    val human = g != null && !st.autoFinishing
    // Rolling needs the user's turn (player 0) before the roll with no resignation offer pending;
    // human is true only when g is not null, which the g!! relies on.
    val canRoll = human && idle && g!!.turn == 0 && g.phase == Phase.PRE_ROLL && g.resignOffer == null
    // Done needs the moving phase and either a complete move or no legal move at all, so a roll
    // with no legal play can still be confirmed and handed on.
    val canDone = human && idle && g!!.turn == 0 && g.phase == Phase.MOVING && (st.moveComplete || st.noLegalMove)
    // Doubling is offered only where rolling is, and only if the game's mayDouble allows it under
    // the rules and score; canRoll implies g, and so m, is not null.
    val canDouble = canRoll && m!!.game.mayDouble(m.rules, m.score)
    // True when a decision of the user's is due: their turn before rolling, while moving or after
    // a beaver, or a double offered to them as responder 0; unlike canRoll it does not look at
    // autofinish.
    val humanDecides = g != null && !st.busy && ((g.turn == 0 && g.phase in setOf(Phase.PRE_ROLL, Phase.MOVING, Phase.BEAVERED)) ||
        (g.phase == Phase.DOUBLED && g.responder == 0))
    // The match the analysis commands act on: the one in play, else the finished one.
    val matchId = m?.id ?: st.gameOver?.matchId
    // One double action shared by the Double command and chip: with confirmDouble set it only
    // opens the DOUBLE question, whose yes calls double_; otherwise it doubles at once.
    val double = { if (s.confirmDouble) confirm = Confirm.DOUBLE else gameVm.double_() }

    // Each RegisterCommand call passes a command, whether it is enabled, an optional label and the
    // action, all recomputed from the current state on each recomposition.
    RegisterCommand(Cmd.CLOSE_VIEW, label = "Back", action = onBack)
    // One command serves both Roll and Done: while a move can be confirmed it is labelled Done and
    // confirms, otherwise it rolls; canRoll and canDone cannot both hold, since they need
    // different phases.
    RegisterCommand(Cmd.ROLL_DONE, canRoll || canDone, if (canDone) "Done" else "Roll") {
        if (canDone) gameVm.confirmMove() else gameVm.roll()
    }
    RegisterCommand(Cmd.DOUBLE, canDouble) { double() }
    RegisterCommand(Cmd.HINT, humanDecides && st.viewing == null) { gameVm.hint() }
    // Mark shows checked while marking is on, or when the decision in view, a past one or else the
    // one under feedback, is in the game's marked set; with neither index set the let yields null
    // and the check is false.
    RegisterCommand(Cmd.MARK, m != null, checked = st.marking || (st.viewing ?: st.feedbackDecision)
        ?.let { it in m!!.game.marked } == true) { gameVm.toggleMark() }
    RegisterCommand(Cmd.MAX_BEAROFF, m != null, checked = st.maxBearOff) { gameVm.toggleMaxBearOff() }
    RegisterCommand(Cmd.KEEP_ROLLING, m != null, checked = st.keepRolling) { gameVm.toggleKeepRolling() }
    RegisterCommand(Cmd.BACK_TO_GAME, st.viewing != null) { gameVm.backToGame() }
    // While autofinish runs, the command is relabelled Stop autofinish and stops it so play goes
    // back to the user; otherwise a null label is passed and the action starts autofinish.
    RegisterCommand(
        Cmd.AUTOFINISH, st.canAutoFinish || st.autoFinishing,
        if (st.autoFinishing) "Stop autofinish" else null,
    ) { if (st.autoFinishing) gameVm.stopAutoFinishAndPlay() else gameVm.startAutoFinish() }
    // Resign is enabled when the user can resign now, can queue a resignation, or already has one
    // queued; with one queued the command withdraws it instead of opening the resign dialog.
    RegisterCommand(
        Cmd.RESIGN, st.canResign || st.canQueueResign || st.queuedResign != null,
        if (st.queuedResign != null) "Withdraw resignation" else null,
    ) { if (st.queuedResign != null) gameVm.cancelQueuedResign() else resigning = true }
    RegisterCommand(Cmd.NEXT_GAME, st.gameOver != null) { gameVm.nextGame() }
    // The last game's summary stays reachable after the next game starts, because it reads
    // lastSummary rather than st.gameOver.
    RegisterCommand(Cmd.LAST_SUMMARY, lastSummary != null) { summaryOpen = true }
    RegisterCommand(
        Cmd.TOGGLE_STATS, m != null,
        if (st.inStats) "Exclude from statistics" else "Include in statistics",
    ) { gameVm.toggleInStats() }
    // Abandoning first opens a confirmation and is offered only for a match that is not over.
    RegisterCommand(Cmd.ABANDON, m != null && !m.isOver) { abandoning = true }
    RegisterCommand(Cmd.ANALYZE_NOW, matchId != null) { matchId?.let(gameVm::analyzeMatchNow) }
    RegisterCommand(Cmd.STOP_ANALYSIS, matchId != null && st.analysisLeft > 0) { matchId?.let(gameVm::stopAnalysis) }
    // Review needs a saved game: the finished one, or an earlier game of the match in play.
    RegisterCommand(Cmd.REVIEW_MATCH, matchId != null && (st.gameOver != null || (m?.gameNumber ?: 1) > 1)) {
        // With no match in play gameNumber counts as 1, so the review then rests on a finished
        // game's card; during game 3 of a match, 3 > 1 holds and the earlier games can be
        // reviewed.
        matchId?.let(onOpenReview)
    }
    // Both review shortcuts work from the finished game's card alone: each is disabled when the
    // card counts no mistakes or no marked decisions, and passes the match with the game to open,
    // reviewGame or markedGame.
    RegisterCommand(Cmd.REVIEW_MISTAKES, (st.gameOver?.mistakes ?: 0) > 0) {
        st.gameOver?.let { onReviewMistakes(it.matchId, it.reviewGame) }
    }
    RegisterCommand(Cmd.REVIEW_MARKED, (st.gameOver?.marked ?: 0) > 0) {
        st.gameOver?.let { onReviewMarked(it.matchId, it.markedGame) }
    }
    // Stepping back works from the live position when the state says past decisions can be viewed,
    // and always while one is in view; stepping forward needs a decision in view.
    RegisterCommand(Cmd.PREVIOUS, st.canView || st.viewing != null) { gameVm.viewBack() }
    RegisterCommand(Cmd.NEXT, st.viewing != null) { gameVm.viewForward() }
    RegisterCommand(Cmd.UNDO, st.steps.isNotEmpty() && !st.busy) { gameVm.undo() }
    // The arrows step through past decisions; at either end they are left to others.
    KeyHandler { e ->
        when {
            // Left is claimed under the same condition as the Previous command and Right under
            // that of Next, so the keys and the menu stay in step; returning false lets the event
            // pass on.
            e.key == Key.DirectionLeft && (st.canView || st.viewing != null) -> { gameVm.viewBack(); true }
            e.key == Key.DirectionRight && st.viewing != null -> { gameVm.viewForward(); true }
            else -> false
        }
    }

    // The dice dialog shows whenever the view model asks for dice; its answer, a pair of values or
    // null on cancel, goes straight back through answerDice.
    st.diceRequest?.let { DiceEntryDialog(it, gameVm::answerDice) }
    // Both callbacks clear the flag so the dialog closes; a chosen WinType then goes to resign.
    if (resigning && m != null) ResignDialog(m, { resigning = false }) { resigning = false; gameVm.resign(it) }
    // Each branch clears the question before acting; yes to DOUBLE doubles, yes to PASS answers
    // the double with respond(false); don't ask again passes true for the double question and
    // false for the pass question.
    confirm?.let { c ->
        ConfirmDialog(
            c.text, { confirm = null },
            onStopAsking = { gameVm.stopConfirming(c == Confirm.DOUBLE) },
        ) {
            confirm = null
            if (c == Confirm.DOUBLE) gameVm.double_() else gameVm.respond(false)
        }
    }
    // Yes closes the dialog and abandons the match; No or dismissing only closes it.
    if (abandoning) ConfirmDialog("Abandon this match? It is kept in the library as abandoned.", { abandoning = false }) {
        abandoning = false
        gameVm.abandonMatch()
    }
    // The dialog shows lastSummary with past = true and no review callbacks, so Next game, Analyze
    // now and the three review buttons are all left out and only the result and figures appear.
    if (summaryOpen) lastSummary?.let { info ->
        AlertDialog(
            onDismissRequest = { summaryOpen = false },
            confirmButton = { TextButton({ summaryOpen = false }) { Text("Close") } },
            title = { Text("Last game") },
            text = { Column { GameOverSummary(info, gameVm, past = true) } },
        )
    }

    // BoardAndPanel gets the rail side and three slots: the board, which receives the modifier to
    // lay itself out with, the chip row, and the panel.
    BoardAndPanel(
        s.railRight,
        { mod -> GameBoard(st, gameVm, mod) },
        { MoveChips(st, gameVm, canRoll, canDone, canDouble, double) },
        {
            // The panel column takes the remaining height by weight and scrolls, so long hint
            // lists and summaries stay reachable.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                GamePanel(st, gameVm, onBack, onOpenReview, onReviewMistakes, onReviewMarked) { confirm = Confirm.PASS }
            }
        },
    )
}

/** A question asked before a cube action. */
private enum class Confirm(val text: String) {
    /**
     * Each constant's text is what ConfirmDialog shows; GameScreen branches on the constant to
     * choose what yes does.
     */
    DOUBLE("Double the cube?"),
    PASS("Pass, and give up the game at the current cube?"),
}

/** The board: the live position, a previewed one, or the past decision being viewed. */
@Composable
private fun GameBoard(st: GameUiState, vm: GameViewModel, modifier: Modifier) {
    val s = st.settings
    val g = st.match?.game
    // getOrNull turns an index outside the decision list into null, and the live board then shows.
    val viewed = st.viewing?.let { g?.decisions?.getOrNull(it) }
    // The board shown is the viewed decision's, else a previewed hint play, else the live one.
    val board = viewed?.board ?: st.preview ?: st.board
    // Input is taken only while the user builds a move on the live board.
    val moving = g != null && g.turn == 0 && g.phase == Phase.MOVING && viewed == null && st.preview == null &&
        !st.autoFinishing
    val dice = when {
        // A past decision shows its dice, if it had any, for the player who decided, highest
        // first.
        viewed != null -> listOfNotNull(viewed.dice?.let { DiceView(viewed.player, it.highFirst) })
        // On the user's turn the dice follow the user's chosen order, with dim values used only
        // when there is one per die; otherwise every die gets 0f, so two dice with an empty
        // diceDim list get [0f, 0f].
        g?.dice != null && g.turn == 0 -> listOf(
            DiceView(0, st.diceOrder, st.diceDim.takeIf { it.size == st.diceOrder.size } ?: st.diceOrder.map { 0f },
                error = st.diceError),
        )
        // On the computer's turn its dice show highest first; with no dice rolled, the computer's
        // last dice show greyed, or nothing when there are none.
        g?.dice != null -> listOf(DiceView(1, g.dice.highFirst))
        else -> listOfNotNull(st.cpuLastDice?.let { DiceView(1, it.highFirst, greyed = true) })
    }
    // Movable checkers, taps, dice taps and drags are passed only while the user builds a move;
    // the computer's last steps and hits and the preview arrows are dropped while viewing; pips
    // count the board shown; onRoll carries whose turn it is only before the roll and outside
    // viewing.
    BoardView(
        board = board,
        modifier = modifier,
        colors = boardColorsFor(s),
        dice = dice,
        cube = viewed?.cube ?: g?.cube ?: CubeState(),
        cubeOffered = viewed == null && (g?.phase == Phase.DOUBLED || g?.phase == Phase.BEAVERED),
        crawford = viewed?.crawford ?: g?.crawford ?: false,
        crawfordSign = s.crawfordSign,
        movable = if (moving) st.movable else emptySet(),
        lastCpuSteps = if (viewed == null) st.lastCpuSteps else emptyList(),
        lastCpuHits = if (viewed == null) st.lastCpuHits else emptySet(),
        pips = if (s.showPips) listOf(board.pipCount(0), board.pipCount(1)) else null,
        arrows = if (viewed == null) st.previewArrows else emptyList(),
        onTap = if (moving) vm::tap else null,
        onDiceTap = if (moving) vm::tapDice else null,
        onDrag = if (moving) vm::drag else null,
        onRoll = g?.turn?.takeIf { viewed == null && g.phase == Phase.PRE_ROLL },
        mirrored = s.mirrorBoard,
    )
}

/** The chips under the board: undo, done, roll, double, back to game and the decision steps. */
@Composable
private fun MoveChips(
    st: GameUiState, vm: GameViewModel,
    canRoll: Boolean, canDone: Boolean, canDouble: Boolean, double: () -> Unit,
) {
    // The chips' labels and icons come from ComposableSingletonsMoveChips, so this function only
    // chooses which chips show and whether each is enabled.
    val chips = ComposableSingletonsMoveChips
    Row(
        Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While a past decision is viewed, the move chips give way to a single Back to game chip.
        if (st.viewing != null) {
            AssistChip(vm::backToGame, chips.backToGameLabel, leadingIcon = chips.backToGameIcon)
        } else {
            // Undo follows the same rule as the Undo command, and Done, Roll and Double take the
            // flags GameScreen computed for its commands.
            AssistChip(vm::undo, chips.undoLabel, enabled = st.steps.isNotEmpty() && !st.busy, leadingIcon = chips.undoIcon)
            AssistChip(vm::confirmMove, chips.doneLabel, enabled = canDone, leadingIcon = chips.doneIcon)
            AssistChip(vm::roll, chips.rollLabel, enabled = canRoll, leadingIcon = chips.rollIcon)
            AssistChip(double, chips.doubleLabel, enabled = canDouble, leadingIcon = chips.doubleIcon)
        }
        // The position arrows use the same enabled rules as the Previous and Next commands and the
        // arrow keys.
        IconButton(vm::viewBack, enabled = st.canView || st.viewing != null, content = chips.previousPositionIcon)
        IconButton(vm::viewForward, enabled = st.viewing != null, content = chips.nextPositionIcon)
        // A notice reads title: detail, or just the part that is set, since listOfNotNull drops a
        // null half.
        st.notice?.let { n ->
            Text(listOfNotNull(n.title, n.detail).joinToString(": "), fontWeight = FontWeight.SemiBold)
        }
    }
}

/** The game panel: score, messages, the questions to answer, hints, feedback and the game's end. */
@Composable
private fun ColumnScope.GamePanel(
    st: GameUiState, vm: GameViewModel,
    onBack: () -> Unit,
    onOpenReview: (Long) -> Unit,
    onReviewMistakes: (Long, Int) -> Unit,
    onReviewMarked: (Long, Int) -> Unit,
    onPass: () -> Unit,
) {
    val s = st.settings
    val m = st.match
    // With no match, the panel shows the finished game's card if there is one, else a loading or
    // empty message, and returns before anything reads m.
    if (m == null) {
        st.gameOver?.let { GameOverSummary(it, vm, onOpenReview, onReviewMistakes, onReviewMarked) }
            ?: Text(if (st.loading) "Loading…" else "No match in play.")
        // New match just calls onBack, and shows only when nothing is loading and no card is
        // shown.
        if (st.gameOver == null && !st.loading) OutlinedButton(onBack) { Text("New match") }
        return
    }
    val g = m.game
    // The factor depends on the match length alone and is handed to every candidate list and cube
    // table below.
    val factor = XgRules.errorFactor(m.rules.length)
    PanelTitle(
        (if (m.rules.isMoney) "Money game" else "${m.rules.length}-point match") +
            " against ${m.opponentLabel}, game ${m.gameNumber}",
    )
    Text("You ${m.score[0]} – ${m.score[1]} computer" + if (g.crawford) " (Crawford)" else "")
    if (!st.inStats) Text("Not counted in the statistics", style = MaterialTheme.typography.labelMedium)
    // Clicking the message dismisses it.
    st.message?.let { Text(it, Modifier.clickable(onClick = vm::dismissMessage)) }
    if (st.busy) {
        st.busyText?.let { Text(it, style = MaterialTheme.typography.labelMedium) }
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    // Questions put to the user.
    if (st.viewing == null && !st.busy) {
        // At most one question shows, checked in order: a double offered to the user, the user's
        // answer after a beaver on their turn, then a resignation offer made on the computer's
        // turn; none show while busy or viewing.
        when {
            g.phase == Phase.DOUBLED && g.responder == 0 -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ vm.respond(true) }) { Text("Take") }
                // With confirmPass set, Pass goes through onPass, which opens the PASS question in
                // GameScreen; otherwise it passes at once.
                OutlinedButton({ if (s.confirmPass) onPass() else vm.respond(false) }) { Text("Pass") }
                // Take and Beaver both call respond with true; the beaver flag tells them apart.
                if (m.rules.beaversAllowed) OutlinedButton({ vm.respond(true, beaver = true) }) { Text("Beaver") }
            }
            g.phase == Phase.BEAVERED && g.turn == 0 -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ vm.answerBeaver(false) }) { Text("Play on") }
                if (m.rules.raccoonsAllowed) OutlinedButton({ vm.answerBeaver(true) }) { Text("Raccoon") }
            }
            g.resignOffer != null && g.turn == 1 -> {
                Text("The computer offers to resign ${GameViewModel.resignText(g.resignOffer, m)}.")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ vm.answerResign(true) }) { Text("Accept") }
                    OutlinedButton({ vm.answerResign(false) }) { Text("Reject") }
                }
            }
        }
    }
    // A queued resignation is announced with its points and can be withdrawn from here or from the
    // Resign command.
    st.queuedResign?.let {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Resigning ${GameViewModel.resignText(it, m)} at your turn", Modifier.weight(1f))
            TextButton(vm::cancelQueuedResign) { Text("Withdraw") }
        }
    }
    if (st.autoFinishing) OutlinedButton(vm::stopAutoFinishAndPlay) { Text("Stop autofinish") }
    // The winning-chances meter; a click shows or hides its numbers.
    val meter = st.meter
    if (s.meter != MeterMode.OFF && meter != null) {
        val c = boardColorsFor(s)
        Column(Modifier.clickable(onClick = vm::toggleMeterNumbers)) {
            // Numbers show always in BAR_AND_NUMBERS mode, otherwise only after a click has turned
            // meterNumbers on; any other mode but OFF shows the bar.
            if (s.meter == MeterMode.BAR_AND_NUMBERS || st.meterNumbers) {
                ChancesRows(meter, c.human to c.humanRim, c.cpu to c.cpuRim)
            } else {
                ChancesBar(meter, c.human, c.cpu)
            }
        }
    }
    st.feedback?.let { fb -> FeedbackCard(st, vm, fb, factor) }
    // The panel shows either the viewed past decision with its analysis, or the live hints, never
    // both.
    val viewed = st.viewing?.let { g.decisions.getOrNull(it) }
    if (viewed != null) {
        HorizontalDivider()
        PanelTitle("Your decision: " + describeAction(viewed.kind, viewed.board, viewed.player, viewed.move))
        viewed.checker?.let { CandidateList(viewed.board, viewed.player, it, factor, it.playedIndex) }
        viewed.cubeEval?.let { CubeTable(it, viewed.kind, factor, viewed.beavers, played = viewed.kind) }
        // A decision with neither checker nor cube analysis is only described.
        if (viewed.checker == null && viewed.cubeEval == null) Text("Not analysed yet.")
    } else {
        // Selecting the candidate already previewed clears the preview; selecting another previews
        // that play for player 0 with arrows in the best colour.
        st.hint?.let { hint ->
            HorizontalDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Hint", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                TextButton(vm::closeHint) { Text("Close") }
            }
            CandidateList(
                g.board, 0, hint, factor, null, selectedIndex = st.previewCandidate,
                onSelect = { i, c ->
                    if (st.previewCandidate == i) vm.clearHintPlay()
                    else vm.showHintPlay(i, arrowsFor(0, c.move, ArrowColors.best))
                },
            )
        }
        st.cubeHint?.let { eval ->
            HorizontalDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Hint", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                TextButton(vm::closeHint) { Text("Close") }
            }
            // The kind tells the table which answer the user faces: TAKE when a double is offered,
            // RACCOON after a beaver, none before the roll.
            val kind = if (g.phase == Phase.DOUBLED) DecisionKind.TAKE
                else if (g.phase == Phase.BEAVERED) DecisionKind.RACCOON else null
            CubeTable(eval, kind, factor, m.rules.beaversAllowed)
        }
    }
    st.gameOver?.let {
        HorizontalDivider()
        GameOverSummary(it, vm, onOpenReview, onReviewMistakes, onReviewMarked)
    }
}

/** The verdict on the user's last decision, with try-again, the answer and carry on. */
@Composable
private fun FeedbackCard(st: GameUiState, vm: GameViewModel, fb: Feedback, factor: Float) {
    HorizontalDivider()
    val d = fb.decision
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SeverityBadge(fb.severity, fb.weightedError)
        Text(describeAction(d.kind, d.board, d.player, d.move), Modifier.weight(1f))
    }
    val c = d.checker
    // The answer counts as revealed unless a retry is running and not yet revealed; with no retry
    // at all it is always shown.
    val revealed = st.retry == null || st.retry.revealed
    if (c != null && revealed) {
        // best is the first candidate, so the list is read as best first; an empty list gives
        // blank notation and a null equity.
        val best = c.candidates.firstOrNull()
        PlayedBestBar(
            d.move?.let { MoveNotation.format(d.board, d.player, it) } ?: "",
            fb.weightedError, fb.severity,
            best?.let { MoveNotation.format(d.board, d.player, it.move) } ?: "", best?.equity,
        )
    }
    // A cube decision has no checker analysis, so its cube table shows instead of the played and
    // best bar.
    if (c == null && revealed) d.cubeEval?.let { CubeTable(it, d.kind, factor, d.beavers, played = d.kind) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Try again and Show answer appear only while a retry hides the answer; Continue always
        // dismisses the feedback.
        if (st.retry != null && !st.retry.revealed) {
            Button(vm::tryAgain) { Text("Try again") }
            OutlinedButton(vm::showAnswer) { Text("Show answer") }
        }
        TextButton(vm::dismissFeedback) { Text("Continue") }
    }
}

/**
 * The end of a game: its result, the score, mistakes, the way on to the next game or review, and
 * the game's figures. A [past] game's summary leaves out the way on.
 */
@Composable
private fun GameOverSummary(
    info: GameOverInfo, vm: GameViewModel,
    onOpenReview: ((Long) -> Unit)? = null,
    onReviewMistakes: ((Long, Int) -> Unit)? = null,
    onReviewMarked: ((Long, Int) -> Unit)? = null,
    past: Boolean = false,
) {
    val r = info.result
    val what = when (r.type) {
        WinType.SINGLE -> "a single game"
        WinType.GAMMON -> "a gammon"
        WinType.BACKGAMMON -> "a backgammon"
    }
    val who = if (r.winner == 0) "You win" else "The computer wins"
    // A gammon worth 2 points reads "You win a gammon (2 points)", while a 1-point result stays
    // singular; a resignation adds "by resignation".
    PanelTitle("$who $what (${r.points} point${if (r.points > 1) "s" else ""})" + if (r.resigned) " by resignation" else "")
    Text(
        "Score: you ${info.score[0]} – ${info.score[1]} computer" +
            if (info.matchOver) (if (info.matchWinner == 0) ". You win the match." else ". The computer wins the match.") else "",
    )
    // The mistakes line appears only when there are any, and names the match when the count covers
    // the whole match.
    if (info.mistakes > 0) Text("${info.mistakes} mistake${if (info.mistakes > 1) "s" else ""}" + if (info.afterMatch) " in the match" else "")
    if (info.notAnalyzed > 0) Text("${info.notAnalyzed} decisions were left unanalysed.")
    // produceState restarts FiledTextProducer whenever info changes and shows nothing until it
    // produces text.
    val filed by produceState<String?>(null, info) { FiledTextProducer(vm, info)(this) }
    filed?.let { Text(it, style = MaterialTheme.typography.labelMedium) }
    // Next game reads Done once the match is over; a past summary leaves out this row.
    if (!past) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(vm::nextGame) { Text(if (info.matchOver) "Done" else "Next game") }
        if (info.offerAnalysis) OutlinedButton({ vm.analyzeMatchNow(info.matchId) }) { Text("Analyze now") }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        if (info.mistakes > 0 && onReviewMistakes != null) {
            TextButton({ onReviewMistakes(info.matchId, info.reviewGame) }) { Text("Review mistakes") }
        }
        if (info.marked > 0 && onReviewMarked != null) {
            TextButton({ onReviewMarked(info.matchId, info.markedGame) }) { Text("Review marked") }
        }
        if (onOpenReview != null) TextButton({ onOpenReview(info.matchId) }) { Text("Review match") }
    }
    // The game's figures are always listed; the match's figures follow only at its end, headed
    // Session for money play.
    SummaryRow("Game ${info.gameNumber}", "You", "Computer", true, false)
    PerformanceRows(info.gamePerformance, info.cpuPerformance)
    // At the end of a match, the whole match's figures follow.
    info.match?.takeIf { info.matchOver }?.let { report ->
        SummaryRow(if (info.isMoney) "Session" else "${info.matchLength}-point match", "You", "Computer", true, false)
        PerformanceRows(report.human, report.cpu)
    }
}

/** Dice entered by hand: one value per die; the opening roll takes two different dice. */
@Composable
private fun DiceEntryDialog(request: DiceRequest, onAnswer: (Pair<Int, Int>?) -> Unit) {
    // remember(request) resets both picks whenever a new request arrives.
    var first by remember(request) { mutableStateOf<Int?>(null) }
    var second by remember(request) { mutableStateOf<Int?>(null) }
    val a = first
    val b = second
    // OK needs both dice, and for an opening roll two different values: 3 and 3 is refused, 3 and
    // 5 accepted.
    val ok = a != null && b != null && !(request.opening && a == b)
    val names = when {
        request.opening -> "Your die" to "The computer's die"
        request.player == 0 -> "Your first die" to "Your second die"
        else -> "The computer's first die" to "The computer's second die"
    }
    // The a!! and b!! in OK hold because the button is enabled only when ok; dismissing and Cancel
    // both answer null.
    AlertDialog(
        onDismissRequest = { onAnswer(null) },
        confirmButton = { Button({ onAnswer(a!! to b!!) }, enabled = ok) { Text("OK") } },
        dismissButton = { TextButton({ onAnswer(null) }) { Text("Cancel") } },
        title = { Text(if (request.opening) "Opening roll" else "Enter the dice") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(names.first)
                DieRow(first) { first = it }
                Text(names.second)
                DieRow(second) { second = it }
                if (request.opening && a != null && a == b) Text("The opening roll needs two different dice.")
            }
        },
    )
}

@Composable
private fun DieRow(value: Int?, onPick: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Six chips, one per face; only the chip matching the current value is selected, and
        // tapping one picks it.
        for (v in 1..6) FilterChip(value == v, { onPick(v) }, { Text("$v") })
    }
}

/** Offers to resign a single game, a gammon or a backgammon, each with its points. */
@Composable
private fun ResignDialog(m: MatchState, onDismiss: () -> Unit, onResign: (WinType) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text("Resign") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // One button per WinType, each naming its points, so a single tap resigns; there
                // is no separate confirm button.
                for (t in WinType.entries) {
                    TextButton({ onResign(t) }) { Text("Resign ${GameViewModel.resignText(t, m)}") }
                }
            }
        },
    )
}

/** A yes-or-no question, with a way to stop asking it when [onStopAsking] is given. */
@Composable
private fun ConfirmDialog(
    text: String, onDismiss: () -> Unit, onStopAsking: (() -> Unit)? = null, onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onConfirm) { Text("Yes") } },
        dismissButton = {
            Row {
                // Don't ask again records the choice and then confirms, so it also acts as Yes.
                if (onStopAsking != null) TextButton({ onStopAsking(); onConfirm() }) { Text("Yes, don't ask again") }
                TextButton(onDismiss) { Text("No") }
            }
        },
        text = { Text(text) },
    )
}
