/*
 * Draws a non-interactive board for a blunder. Board, dice, cube and roller come from the
 * StudyPosition when one is given and from the DecisionRecord otherwise. Both branches pass the
 * same modifier, colors and mirrored flag, so only the source of the position differs.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.ui.board.BoardColors
import com.pellevan.backgammonplyground.ui.board.BoardView
import com.pellevan.backgammonplyground.ui.board.DiceView
import com.pellevan.backgammonplyground.ui.board.roller
import com.pellevan.backgammonplyground.ui.components.decisionCube

internal class BlunderBoardContent(
    private val sp: StudyPosition?,
    private val colors: BoardColors,
    private val mirrored: Boolean,
    private val decision: DecisionRecord,
) {
    @Composable
    fun Content(m: Modifier) {
        // A non-null sp always wins, and decision is then ignored even though it is always
        // supplied.
        if (sp != null) {
            BoardView(
                board = sp.board,
                modifier = m,
                colors = colors,
                dice = listOfNotNull(sp.dice?.let { DiceView(0, it.highFirst) }),
                cube = sp.setup.cube,
                cubeOffered = sp.doubled,
                onRoll = sp.roller,
                mirrored = mirrored,
            )
        } else {
            BoardView(
                board = decision.board,
                modifier = m,
                colors = colors,
                dice = listOfNotNull(
                    decision.dice?.let { DiceView(decision.player, it.highFirst) },
                ),
                cube = decisionCube(decision).first,
                cubeOffered = decisionCube(decision).second,
                onRoll = decision.roller,
                mirrored = mirrored,
            )
        }
    }
}
