/*
 * Renders the parts of a blunder-review screen from a BlunderState and one DecisionRecord: the
 * board, a bar comparing the played move with the best one, and a wrapping navigation row. Board
 * takes its position and an after flag from reviewBoard; that flag switches between showing the
 * roll and showing the best move. PlayedBest routes its clicks back to the view model through
 * selectCandidate. NavRow hands its own row scope to NavRowItems, which places the items.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.MoveNotation
import com.pellevan.backgammonplyground.core.Scoring
import com.pellevan.backgammonplyground.ui.board.BoardView
import com.pellevan.backgammonplyground.ui.board.DiceView
import com.pellevan.backgammonplyground.ui.board.boardColorsFor
import com.pellevan.backgammonplyground.ui.board.getRoller
import com.pellevan.backgammonplyground.ui.components.PlayedBestBar
import com.pellevan.backgammonplyground.ui.components.bestCubeLabel
import com.pellevan.backgammonplyground.ui.components.chipGapH
import com.pellevan.backgammonplyground.ui.components.chipGapV
import com.pellevan.backgammonplyground.ui.components.decisionCube
import com.pellevan.backgammonplyground.ui.components.describeAction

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
        doublingCubeValue = decisionCube(d).first,
        gammonEligibleForCube = decisionCube(d).second,
        crawford = d.crawford,
        crawfordLabelText = st.settings.crawfordSign,
        // Without a saved match the match length counts as 0
        dmpZone = Scoring.isDmp(st.current?.entity?.matchLength ?: 0, d.score, d.crawford),
        pipCounts = listOf(board.pipCount(0), board.pipCount(1)),
        arrows = if (st.view.arrows) decisionArrows(d, st.candidate, st.factor) else emptyList(),
        showBestMove = after,
        remainingRolla = if (!after) d.getRoller() else null,
        mirror = st.settings.mirrorBoard,
    )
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
            play = played?.let { MoveNotation.format(d.board, d.player, it.move) } ?: "?",
            error = d.error,
            severity = st.severity,
            bestText = MoveNotation.format(d.board, d.player, best.move),
            bestEquity = best.equity,
            modifier = Modifier.padding(top = 4.dp),
            onPlayedClick = { vm.selectCandidate(checker.playedIndex) },
            onBestClick = { vm.selectCandidate(0) },
        )
    } else {
        // Cube decisions, or plays with no candidates, show no equity and have no click handlers.
        // Without a cube evaluation the best label reads "[n/a]".
        PlayedBestBar(
            play = describeAction(d.kind, d.board, d.player, d.move),
            error = d.error,
            severity = st.severity,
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
    // Items wrap onto new lines and stay centered. The FlowRow scope is passed as this so
    // NavRowItems can emit them as row children.
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(chipGapH, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(chipGapV),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) { NavRowItems(onKeep, onRemove, vm, st, this) }
}
