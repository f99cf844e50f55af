/*
 * Holds the whole immutable state of the position screen and derives from its raw fields what
 * display and analysis need. Engine and depths fall back to Settings unless overridden. Whether
 * both dice are set decides between a checker play (`entry`) and a cube decision. The Crawford and
 * offered flags count only when their preconditions hold. `shownBoard` and `playIndex` tie the
 * replay path and the pinned play to the board and candidate table, turning inconsistent moves
 * into fallbacks instead of exceptions. `problem` vets the state before analysis, and `ctx()`
 * bundles the cube-relevant fields.
 */
package com.pellevan.backgammonplyground.ui.position

import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.CheckerAnalysis
import com.pellevan.backgammonplyground.core.CubeChoice
import com.pellevan.backgammonplyground.core.CubeContext
import com.pellevan.backgammonplyground.core.CubeEval
import com.pellevan.backgammonplyground.core.CubeState
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.PlayEntry
import com.pellevan.backgammonplyground.core.Step
import com.pellevan.backgammonplyground.data.Settings

/** Full UI state. */
data class PositionState(
    val board: Board = Board.INITIAL,
    /** The selected toolbar brush. */
    val brush: Int = 0,
    val onRoll: Int = 0,
    /** Dice; null, null = cube decision. */
    val dice: List<Int?> = listOf(null, null),
    val matchLength: Int = 0,
    val score: List<Int> = listOf(0, 0),
    val crawford: Boolean = true,
    val jacoby: Boolean = true,
    val cube: CubeState = CubeState(),
    val analyzing: Boolean = false,
    val checker: CheckerAnalysis? = null,
    val cubeEval: CubeEval? = null,
    /** The slot of the selected eval-table row. */
    val selected: Int = 0,
    val message: String? = null,
    /** Settings; supply the analysis defaults. */
    val settings: Settings = Settings(),
    /** Whether undo is available. */
    val canUndo: Boolean = false,
    /** Null = the analysis engine from Settings. */
    val engineChoice: EngineKind? = null,
    /** Level override (checker depth, cube depth); null = Settings defaults. */
    val level: Pair<Depth, Depth>? = null,
    /** Whether a double is offered; counts only without dice (see `isOffered`). */
    val offered: Boolean = false,
    /** Play mode: the board shows the position after the replayed steps. */
    val playMode: Boolean = false,
    /** Line-replay path (board steps) from the starting position. */
    val steps: List<Step> = emptyList(),
    /** Candidate (or custom) play under inspection. */
    val play: Move? = null,
    /** The selected cube choice. */
    val cubeChoice: CubeChoice? = null,
) {
    /**
     * An explicit engine choice wins; otherwise the Settings engine is used.
     */
    val engine: EngineKind get() = engineChoice ?: settings.analysisEngine

    /**
     * `matchLength > 0` tells Settings whether this is match or money play, so matchLength 0 with
     * no override yields `settings.checkerDepth(false)`.
     */
    val checkerDepth: Depth
        get() = level?.first ?: settings.checkerDepth(matchLength > 0)

    /**
     * Same fallback as `checkerDepth`, taking the second element of the override pair.
     */
    val cubeDepth: Depth
        get() = level?.second ?: settings.cubeDepth(matchLength > 0)

    /** The editor view of this state. */
    val edited: Edited get() = Edited(
        board, onRoll, dice, matchLength, score, crawford, jacoby, cube, offered,
    )

    /**
     * A single set die counts as neither a checker play nor a cube decision; `problem` reports
     * that mixed case.
     */
    val hasDice get() = dice[0] != null && dice[1] != null

    /** Crawford is possible only in a match where a player is exactly one
     *  point below the match length. */
    val crawfordPossible: Boolean
        get() = matchLength > 0 && score.any { it == matchLength - 1 }

    /**
     * The stored flag alone is not enough: with matchLength 7, score [6, 3] makes this true when
     * `crawford` is set, while score [5, 3] makes it false whatever the flag.
     */
    val isCrawford: Boolean get() = crawfordPossible && crawford

    /** The offered flag counts only while no dice are set. */
    val isOffered: Boolean get() = offered && !hasDice

    /** True when the player on roll may double: not in the Crawford game,
     *  and the cube is centered, owned by the player on roll, or ownerless. */
    val canDouble: Boolean
        get() = !isCrawford &&
            (cube.value <= 1 || cube.owner == onRoll || cube.owner == -1)

    /**
     * The non-null assertions rely on `hasDice` having just checked both dice.
     */
    val entry: PlayEntry?
        get() = if (hasDice) PlayEntry(board, onRoll, dice[0]!!, dice[1]!!) else null

    /** The board to show: in play mode with no play pinned and a non-empty
     *  path, the position after the replayed steps. */
    val shownBoard: Board
        get() = if (playMode && play == null && steps.isNotEmpty())
            entry?.boardAfter(steps) ?: board  // inconsistent steps → editor board, no crash
        else board

    /** The candidate-table row whose resulting board matches the play's, or
     *  null. A move that `applyMove` rejects gives null instead of a crash. */
    val playIndex: Int?
        get() {
            // Without an analysis or a pinned play there is no row to match.
            val analysis = checker ?: return null
            val merged = play ?: return null
            // Rows are matched by resulting board, not by move equality, so two moves reaching the
            // same position map to the same row.
            val afterMerged = runCatching {
                board.applyMove(onRoll, merged)
            }.getOrNull() ?: return null  // inconsistent play = no table row
            // A candidate that `applyMove` rejects becomes null, and since `afterMerged` is
            // non-null here it never matches.
            val i = analysis.candidates.indexOfFirst {
                runCatching { board.applyMove(onRoll, it.move) }.getOrNull() ==
                    afterMerged
            }
            // `indexOfFirst` returns -1 when nothing matches, which becomes null.
            return if (i >= 0) i else null
        }

    /** A user-facing problem that rules out an analysis, or null. */
    val problem: String?
        get() = when {
            // Checks run in order and only the first failure is reported, so with both sides empty
            // only this message appears.
            board.onBoard(0) == 0 -> "Place at least one of your checkers."
            board.onBoard(1) == 0 -> "Place at least one of your opponent's checkers."
            (dice[0] == null) != (dice[1] == null) ->
                "Choose both dice, or none for a cube decision."
            // Because `isOffered` is false whenever dice are set, this check only applies to cube
            // decisions; the message picks Crawford or cube ownership as the cause.
            isOffered && !canDouble -> if (isCrawford)
                "No doubling in the Crawford game."
            else "The player on roll can't double: the cube is on the other side."
            // A score equal to the match length is rejected too: with length 5, a score of 5
            // fails.
            matchLength > 0 && score.any { it >= matchLength } ->
                "Scores must be below the match length."
            else -> null
        }

    /** The cube context of this state; in the Crawford game the cube is
     *  reset to its initial state. */
    fun ctx(): CubeContext = CubeContext(
        matchLength,
        score,
        isCrawford,
        jacoby,
        if (isCrawford) CubeState() else cube,
        onRoll,
    )
}
