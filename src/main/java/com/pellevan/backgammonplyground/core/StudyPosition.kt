/*
 * Builds a study position from a stored ID, pasted text, a recorded decision or the live match.
 * The parse, of and current factories first work out who decides: the taker when a double is
 * pending, otherwise the player on roll. They then pass the raw setup through turned, which
 * mirrors board, roller, cube owner and score when that player is not 0. A pending double is never
 * left in the setup; it is kept in the separate doubled field, so xgid never encodes it.
 */
package com.pellevan.backgammonplyground.core

/**
 * A reviewed position, ready to study.
 *
 * [setup] is the study setup with `doubled` folded out of the ID and carried
 * alongside instead; [doubled] and [beavers] are the only extra state.
 */
data class StudyPosition(val setup: PositionSetup, val doubled: Boolean, val beavers: Boolean) {
    val board get() = setup.board
    val dice get() = setup.dice
    /**
     * A position with dice is a checker play; the factories drop dice for cube decisions, so those
     * have none.
     */
    val isChecker get() = setup.dice != null
    fun ctx(): CubeContext =
        CubeContext(setup.matchLength, setup.score, setup.crawford, setup.jacoby, setup.cube, setup.onRoll)
    /** XGID of the setup with the doubled flag cleared. */
    val xgid get() = PositionIds.toXgid(setup.copy(doubled = false))

    companion object {
        /** Open a stored XGID: its doubled flag is cleared and [doubled] is carried
         *  alongside instead. */
        fun stored(xgid: String, doubled: Boolean, beavers: Boolean): StudyPosition {
            val s = PositionIds.parse(xgid)
            // Unlike parse, the stored ID is used as it stands, with no turning applied.
            return StudyPosition(s.copy(doubled = false), doubled, beavers)
        }

        /** Paste intake, see [turned]. */
        fun parse(text: String, beavers: Boolean = false): StudyPosition {
            val s = PositionIds.parse(text)
            // With a pending double, the opponent of the player on roll (via Player.other)
            // decides, and the setup is mirrored when that player is not 0.
            val decider = if (s.doubled) Player.other(s.onRoll) else s.onRoll
            return StudyPosition(
                setup = turned(s, decider).copy(doubled = false), doubled = s.doubled, beavers = beavers,
            )
        }

        /** With [doubled] (TAKE / PASS / BEAVER) the taker decides and the dice are
         *  dropped; dice are kept only for CHECKER. Null for a CHECKER turn with no
         *  dice or for any other kind. */
        fun of(d: DecisionRecord, matchLength: Int, jacoby: Boolean): StudyPosition? {
            // Cube-response kinds mean a double is pending; any kind not listed yields null.
            val doubled = when (d.kind) {
                DecisionKind.CHECKER, DecisionKind.DOUBLE, DecisionKind.NO_DOUBLE -> false
                DecisionKind.TAKE, DecisionKind.PASS, DecisionKind.BEAVER -> true
                else -> return null
            }
            if (d.kind == DecisionKind.CHECKER && d.dice == null) return null
            // For a response the recorded player is the taker, so the doubler is put on roll and
            // the setup is then turned to the taker's side.
            val onRoll = if (doubled) Player.other(d.player) else d.player
            val dice = if (d.kind == DecisionKind.CHECKER) d.dice else null
            val raw = PositionSetup(d.board, onRoll, dice, d.cube, matchLength, d.score, d.crawford, jacoby, false, "XGID")
            return StudyPosition(turned(raw, d.player), doubled, d.beavers)
        }

        /** The game's current position, or null when no turn is live. */
        fun current(m: MatchState): StudyPosition? {
            val g = m.game
            val doubled = g.phase == Phase.DOUBLED
            // Only the moving, pre-roll and doubled phases give a position; a moving phase without
            // dice also gives null.
            if (g.phase != Phase.MOVING && g.phase != Phase.PRE_ROLL && !doubled) return null
            if (g.phase == Phase.MOVING && g.dice == null) return null
            val dice = if (g.phase == Phase.MOVING) g.dice else null
            val raw = PositionSetup(g.board, g.turn, dice, g.cube, m.rules.length, m.score, g.crawford, m.rules.jacoby, false, "XGID")
            // During a pending double the responder decides, so the board is turned to their side;
            // otherwise it is turned to the player on turn.
            return StudyPosition(turned(raw, if (doubled) g.responder else g.turn), doubled, m.rules.beaversAllowed)
        }

        /**
         * Re-express a setup from the decider's side: when [decider] is not player 0,
         * the two sides' checkers are swapped, and so are the player on roll, the cube
         * owner (a centered cube stays as it is) and the score.
         */
        fun turned(s: PositionSetup, decider: Int): PositionSetup {
            // Player 0's view is the reference, so the setup is returned unchanged.
            if (decider == 0) return s
            val b = s.board
            // Player 1's counts fill the first array and player 0's the second, index for index
            // over all 25 indices.
            val bb = Board.fromSides(
                IntArray(25) { b.count(1, it) },
                IntArray(25) { b.count(0, it) },
            )
            return s.copy(
                board = bb,
                onRoll = Player.other(s.onRoll),
                cube = if (s.cube.owner == -1) s.cube
                       else s.cube.copy(owner = Player.other(s.cube.owner)),
                score = s.score.reversed(),
            )
        }
    }
}
