/*
 * Turns engine output into the human's five outcome chances. While moving with dice rolled, the
 * best play's chances are used for the side to move. Otherwise the cube decision's probabilities
 * are used, and the vector is flipped to player 0's view when needed.
 */
package com.pellevan.backgammonplyground.core

/**
 * The game's live winning chances from the human's (player 0) view.
 */
object WinningChances {
    /** Human's [win, gammon win, backgammon win, gammon loss, backgammon loss]. */
    fun forHuman(engine: AnalysisEngine, m: MatchState): List<Float> {
        val g = m.game
        val d = g.dice
        return if (g.phase == Phase.MOVING && d != null) {
            val best = engine.bestPlayChances(g.board, m.ctx(g.turn), d.d1, d.d2)
            if (best != null) {
                ofHuman(g.turn, best)
            } else {
                // No best play available: evaluate from the other side's view.
                val probs = engine.cubeDecision(g.board, m.ctx(Player.other(g.turn)), 0).probs
                // These probabilities belong to the non-roller, so they are flipped from that
                // side.
                ofHuman(Player.other(g.turn), probs)
            }
        } else {
            val probs = engine.cubeDecision(g.board, m.ctx(g.turn), 0).probs
            ofHuman(g.turn, probs)
        }
    }

    /**
     * Swaps the win and loss columns. For example, player 1's [0.6, 0.2, 0.05, 0.1, 0.01] becomes
     * [0.4, 0.1, 0.01, 0.2, 0.05].
     */
    private fun ofHuman(player: Int, probs: List<Float>): List<Float> =
        if (player == 0) probs else FloatArray(5).apply {
            this[0] = 1 - probs[0]  // wins = complement
            this[1] = probs[3]; this[2] = probs[4]  // their gammon/backgammon losses become wins
            this[3] = probs[1]; this[4] = probs[2]  // their gammon/backgammon wins become losses
        }.toList()
}
