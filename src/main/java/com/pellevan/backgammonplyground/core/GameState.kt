/*
 * Immutable state machine for one backgammon game: every transition checks the current phase with
 * require, which throws IllegalArgumentException on a wrong call, then returns a modified copy.
 * Play runs OPENING through openingRoll to MOVING, then move to PRE_ROLL, where the side to move
 * either rolls or doubles into DOUBLED and possibly BEAVERED before returning to PRE_ROLL;
 * passing, bearing off the last checker or an accepted resignation ends in OVER. Resignation
 * offers sit beside the phase rather than changing it. The rolls log written by openingRoll and
 * roll is read back by record, luckOf and opponentLastRoll to attach luck and recover earlier
 * dice.
 */
package com.pellevan.backgammonplyground.core

import kotlinx.serialization.Serializable

/**
 * Complete serializable state of a game in progress. Immutable: every
 * transition returns a new [GameState].
 */
@Serializable
data class GameState(
    val board: Board = Board.INITIAL,
    val turn: Int = 0,
    val phase: Phase = Phase.OPENING,
    val dice: Dice? = null,
    val cube: CubeState = CubeState(),
    val crawford: Boolean = false,
    val decisions: List<DecisionRecord> = emptyList(),
    /** Marked board points. */
    val marked: Set<Int> = emptySet(),
    /**
     * Roll log — (player, dice, luck) — appended by each roll, the opening
     * included. [record] and [luckOf] take luck from it.
     */
    val rolls: List<RollRecord> = emptyList(),
    /** Set when the game ends; null otherwise. */
    val result: GameResult? = null,
    /** True only while the opening roll is being played. */
    val openingMove: Boolean = false,
    /** The side to move's pending resignation offer; null when no offer stands. */
    val resignOffer: WinType? = null,
    /** Per-player: tier already refused this game ([turn]-indexed); null = open. */
    val resignRejected: List<WinType?> = listOf(null, null),
) {
    /**
     * Players are indices 0 and 1, as the two-slot arrays below rely on. During DOUBLED and
     * BEAVERED, turn stays with the doubler, so this is the side answering the cube and the side
     * that ends up owning it.
     */
    val responder get() = Player.other(turn)

    /** Cube-policy snapshot for [onRoll], by default the side to move. */
    fun cubeContext(rules: MatchRules, score: List<Int>, onRoll: Int = turn) =
        CubeContext(rules.length, score, crawford, rules.jacoby, cube, onRoll)

    /**
     * Open the game with one die per player: the higher die starts and plays
     * both dice. A tie must be re-rolled.
     */
    fun openingRoll(humanDie: Int, cpuDie: Int, luck: Float? = null): GameState {
        require(phase == Phase.OPENING)
        require(humanDie != cpuDie) { "tied opening roll must be re-rolled" }
        // Player 0 is the human side; for example, human 5 and cpu 3 give starter 0, who then
        // plays both dice.
        val starter = if (humanDie > cpuDie) 0 else 1
        // The human's die is always d1, whichever side starts.
        val openingDice = Dice(d1 = humanDie, d2 = cpuDie)
        return copy(
            turn = starter,
            phase = Phase.MOVING,
            dice = openingDice,
            // The opening roll is logged in rolls like any other roll.
            rolls = rolls + RollRecord(starter, openingDice, luck, true),
            openingMove = true,
        )
    }

    /** Enter MOVING with [dice] and log the roll. */
    fun roll(dice: Dice, luck: Float? = null): GameState {
        // Only legal from PRE_ROLL, and turn is left unchanged, so the roll is logged under the
        // side to move.
        require(phase == Phase.PRE_ROLL)
        return copy(
            phase = Phase.MOVING,
            dice = dice,
            rolls = rolls + RollRecord(turn, dice, luck),
        )
    }

    /** Offer a double: enter DOUBLED until the responder answers. */
    fun double(): GameState {
        // The cube value is left as it is here; take, beaver, acceptBeaver and raccoon multiply
        // it, and pass scores the old value.
        require(phase == Phase.PRE_ROLL)
        return copy(phase = Phase.DOUBLED)
    }

    /** Opponent accepts: cube ×2, owned by the responder, rolling resumes. */
    fun take(): GameState {
        // For example, a cube at 2 becomes 4, owned by the responder.
        require(phase == Phase.DOUBLED)
        return copy(
            phase = Phase.PRE_ROLL,
            cube = CubeState(cube.value * 2, responder),
        )
    }

    /**
     * Responder beavers instead of taking. With [raccoons] the game enters
     * BEAVERED so the doubler can answer via [acceptBeaver] or [raccoon];
     * otherwise the cube goes ×4, owned by the responder.
     */
    fun beaver(raccoons: Boolean): GameState {
        // With raccoons, the cube stays unchanged while BEAVERED; without them, a cube at 1 jumps
        // straight to 4.
        require(phase == Phase.DOUBLED)
        return if (raccoons) copy(phase = Phase.BEAVERED)
        else copy(phase = Phase.PRE_ROLL, cube = CubeState(cube.value * 4, responder))
    }

    /** Doubler accepts the beaver: cube ×4, owned by the responder. */
    fun acceptBeaver(): GameState {
        require(phase == Phase.BEAVERED)
        return copy(phase = Phase.PRE_ROLL, cube = CubeState(cube.value * 4, responder))
    }

    /** Doubler raccoons: cube ×8, owned by the responder. */
    fun raccoon(): GameState {
        require(phase == Phase.BEAVERED)
        return copy(phase = Phase.PRE_ROLL, cube = CubeState(cube.value * 8, responder))
    }

    /** The live offer's stake (×2 DOUBLED, ×4 BEAVERED), null otherwise. */
    val offeredCube: Int? get() = when (phase) {
        // These are computed from the unchanged cube value; for example, cube 2 gives 4 while
        // DOUBLED and 8 while BEAVERED.
        Phase.DOUBLED -> cube.value * 2
        Phase.BEAVERED -> cube.value * 4
        else -> null
    }

    /** Opponent refuses: cuber wins at the pre-double value. */
    fun pass(): GameState {
        // Scored for turn, which is still the doubler, at cube.value, which double left
        // unmultiplied.
        require(phase == Phase.DOUBLED)
        return copy(
            phase = Phase.OVER,
            result = GameResult(turn, WinType.SINGLE, cube.value, true),
        )
    }

    /**
     * Make [move] for the side to move. Bearing off the last checker ends
     * the game rather than passing the turn; otherwise advances turn + clears
     * dice.
     */
    fun move(move: Move, rules: MatchRules): GameState {
        require(phase == Phase.MOVING)
        val player = turn
        val newBoard = board.applyMove(player, move)

        // When the mover's checkers off reach 15, Scoring.result decides the win type from the
        // final board and cube.
        if (newBoard.off(player) == CHECKERS_PER_SIDE) {
            return copy(
                board = newBoard,
                phase = Phase.OVER,
                dice = null,
                result = Scoring.result(newBoard, player, cube, rules),
                openingMove = false,
            )
        }
        // Clearing openingMove here limits that flag to the first move after openingRoll.
        return copy(
            board = newBoard,
            turn = Player.other(player),
            phase = Phase.PRE_ROLL,
            dice = null,
            openingMove = false,
        )
    }

    /**
     * The side to move offers to resign at [type]. Only allowed pre-roll or
     * while moving; the receiver answers via [acceptResign]/[rejectResign].
     */
    fun offerResign(type: WinType): GameState {
        // The phase is untouched, and a new offer overwrites any standing one.
        require(phase == Phase.PRE_ROLL || phase == Phase.MOVING)
        return copy(resignOffer = type)
    }

    /** Receiver refuses [resignOffer]: the offer is cleared and its tier noted for the sender. */
    fun rejectResign(): GameState {
        // This throws if no offer stands. The tier is stored at the sender's index, which is turn;
        // for example, player 1 offering GAMMON leaves [null, GAMMON].
        val offered = requireNotNull(resignOffer)
        val next = resignRejected.toMutableList().also { it[turn] = offered }
        return copy(resignOffer = null, resignRejected = next)
    }

    /** Receiver accepts [resignOffer]: the game ends, scored for the receiver. */
    fun acceptResign(rules: MatchRules): GameState {
        // The receiver, the side not to move, is the winner.
        val offered = requireNotNull(resignOffer)
        return copy(
            phase = Phase.OVER,
            result = Resignation.result(Player.other(turn), offered, cube, rules),
            resignOffer = null,
        )
    }

    /** Append a decision. Checker logs carry their live-rolled luck. */
    fun record(decision: DecisionRecord): GameState {
        // A checker decision without its own luck takes the luck of the
        // latest roll when that roll is the same player's with the same dice.
        val graded = if (decision.kind == DecisionKind.CHECKER && decision.luck == null &&
            decision.dice != null
        ) {
            // Only the newest roll is checked. If it belongs to another player, its dice differ or
            // its luck is null, the decision is appended unchanged.
            rolls.lastOrNull()
                ?.takeIf { it.player == decision.player && sameDice(it.dice, decision.dice) }
                ?.luck
                ?.let { decision.copy(luck = it) } ?: decision
        } else decision
        return copy(decisions = decisions + graded)
    }

    /** Newest index where [decision] was recorded (luck-matched), else -1. */
    fun indexOfRecorded(decision: DecisionRecord): Int =
        decisions.indexOfLast { it.copy(luck = decision.luck) == decision }

    /**
     * Effective luck for each decision in [decisions], in order aligned with
     * the list — null for non-checker decisions. Two sources:
     * - the decision carries its own luck;
     * - else inferred by matching its dice to that player's next unused roll
     *   (decisions without dice get no luck).
     */
    fun luckOf(): List<Float?> {
        // A cursor for each player makes each roll match at most one decision, scanning forward in
        // log order.
        val used = IntArray(2) // per-player roll cursor
        return decisions.map { d ->
            if (d.kind != DecisionKind.CHECKER || d.dice == null) return@map null
            d.luck ?: run {
                val p = d.player
                var i = used[p]
                // Skips the other player's rolls and non-matching dice. For example, with rolls
                // [p0 (3,1), p1 (6,5), p0 (4,2)] and used[0] = 1, a p0 decision with (2,4) matches
                // at i = 2 and sets used[0] = 3. With no match the result is null and the cursor
                // stays put.
                while (i < rolls.size && (rolls[i].player != p || !sameDice(rolls[i].dice, d.dice))) i++
                if (i >= rolls.size) null else { used[p] = i + 1; rolls[i].luck }
            }
        }
    }

    /**
     * Order-insensitive, so (5,3) equals (3,5).
     */
    private fun sameDice(a: Dice, b: Dice) =
        (a.d1 == b.d1 && a.d2 == b.d2) || (a.d1 == b.d2 && a.d2 == b.d1)

    /** Whether the side to move may double now: pre-roll and allowed by [Scoring]. */
    fun mayDouble(rules: MatchRules, score: List<Int>): Boolean =
        phase == Phase.PRE_ROLL && Scoring.mayDouble(rules, cube, turn, score, crawford)

    /**
     * Overwrite the most recent decision with [decision]. Positional (not
     * "newest match") so an equal, earlier record can't be mis-hit. With
     * nothing logged yet, [decision] is simply appended.
     */
    fun replaceLastDecision(decision: DecisionRecord): GameState =
        copy(decisions = decisions.dropLast(1) + decision)

    /**
     * The opponent's most recent roll — null unless [player] is the side to
     * move ([turn] == [player]) in a started, unfinished game and the latest
     * earlier roll was the opponent's.
     */
    fun opponentLastRoll(player: Int): Dice? {
        // Returns null during OPENING or OVER, and whenever [player] is not the side to move.
        if (turn != player || phase == Phase.OVER || phase == Phase.OPENING) return null
        // MOVING: this turn's own (current) roll isn't the "last opponent".
        val prior = if (phase == Phase.MOVING) rolls.dropLast(1) else rolls
        // In PRE_ROLL, the newest roll is normally the opponent's last turn; for example, p1 rolls
        // (6,2), moves, and p0 now sees (6,2).
        prior.lastOrNull()?.let { if (it.player != player) return it.dice }
        return null
    }
}
