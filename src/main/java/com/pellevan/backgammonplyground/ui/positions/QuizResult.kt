/*
 * Holds the outcome of one graded quiz answer: the player's choice and the best choice (move, cube
 * decision or cube answer), their equities, error and severity, plus flags and texts about the
 * position's saved state. The only logic is a derived verdict that reduces the two boolean flags
 * to a single three-way value.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.core.AutoLabel
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.data.DeletedPosition
import com.pellevan.backgammonplyground.data.QuizVerdict

/** Everything needed to grade one quiz answer. */
data class QuizResult(
    val right: Boolean,
    val neutral: Boolean = false,
    val trend: AutoLabel? = null,
    val error: Float,
    val severity: Severity,
    val move: Move? = null,
    val cube: DecisionKind? = null,
    val cubeAnswer: CubeAnswer? = null,
    val bestMove: Move? = null,
    val bestCube: DecisionKind? = null,
    val bestCubeAnswer: CubeAnswer? = null,
    val factor: Float = 1f,
    val mine: String? = null,
    val played: String? = null,
    val equity: Float? = null,
    val bestEquity: Float? = null,
    val analysis: PositionAnalysis,
    val counts: String? = null,
    val deleted: Boolean = false,
    val learnedByHand: Boolean = false,
    val favourite: Boolean = false,
    val removed: DeletedPosition? = null,
    val youText: String? = null,
    val bestText: String? = null,
    val doubleClaim: Boolean? = null,
    val doubleRight: Boolean? = null,
    val savedNote: SavedAnswerNote? = null,
) {
    /**
     * Checked in order, so right outranks neutral: right=true with neutral=true still gives RIGHT,
     * and neutral is only consulted when right is false. With both false the result is always
     * WRONG.
     */
    val verdict: QuizVerdict
        get() = when { right -> QuizVerdict.RIGHT; neutral -> QuizVerdict.NEUTRAL; else -> QuizVerdict.WRONG }
}
