/*
 * Implements the resignation exchange. offer picks the grade that a nearly certain loser
 * volunteers. highestCounted caps grades by the money cube or the match score, and that cap is a
 * parameter to both offer and accepts. accepts lets the opponent weigh the offer against their
 * gammon and backgammon chances, and result turns the agreed grade into points.
 */
package com.pellevan.backgammonplyground.core

/**
 * Resignation offers and their acceptance: a player who sees a lost game
 * coming volunteers the result they are certain to lose, and the opponent
 * accepts it unless the refused grade is likely enough (`REJECT_CHANCE`).
 */
object Resignation {
    /** Chance of the higher grade below which a resignation is accepted. */
    const val REJECT_CHANCE = 0.01f

    /** Probability below which a result is treated as certain not to happen. */
    const val CERTAIN = 0.0005f

    /** The result after both sides agreed: the agreed grade, capped at the
     *  highest result that counts for [winner].  A Jacoby-centred money cube
     *  is worth a single. */
    fun result(winner: Int, type: WinType, cube: CubeState, rules: MatchRules): GameResult {
        // Passes score = null, so in a match the cap is always a backgammon; only the Jacoby money
        // case lowers it.
        val grade = minOf(type, highestCounted(rules, cube, score = null, winner))
        return GameResult(winner, grade, cube.value * grade.multiplier, resigned = true)
    }

    /** The highest grade that still counts for [winner].  In a match, [score]
     *  decides which grades the cube value makes pointless; null falls back to
     *  a backgammon. */
    fun highestCounted(rules: MatchRules, cube: CubeState, score: List<Int>?, winner: Int): WinType = when {
        rules.isMoney -> {
            // Jacoby only: a win with the cube centred at 1 is worth only a single.
            val jacobyHere = rules.jacoby && rules.useCube && cube.value == 1 && cube.centred
            if (jacobyHere) WinType.SINGLE else WinType.BACKGAMMON
        }
        score == null -> WinType.BACKGAMMON
        else -> {
            // Points the winner still needs; for example, a length of 7 with a score of 4 gives
            // away = 3.
            val away = rules.length - score[winner]
            // With away = 3, a cube of 4 makes every win a single, a cube of 2 makes a gammon
            // enough (2×2 ≥ 3), and a cube of 1 leaves a backgammon.
            when {
                cube.value >= away -> WinType.SINGLE     // single already wins the match
                2 * cube.value >= away -> WinType.GAMMON // a gammon already wins the match
                else -> WinType.BACKGAMMON
            }
        }
    }

    /** Decide on a grade offered by the opponent.  A single is taken when a
     *  gammon is unlikely, a gammon when a backgammon is unlikely; an offer at
     *  or above the highest counted grade is always taken. */
    fun accepts(offered: WinType, winGammon: Float, winBackgammon: Float, highestCounted: WinType): Boolean {
        // The comparison is strict, so a gammon chance of exactly 0.01 already refuses a single.
        val pGammonGood = winGammon < REJECT_CHANCE
        val pBgGood = winBackgammon < REJECT_CHANCE
        return when {
            // Checked first, so a capped offer is taken whatever the chances; for example, a
            // single is taken outright when the cube already wins the match.
            offered >= highestCounted -> true    // worth as much as the game can count
            offered == WinType.SINGLE -> pGammonGood
            offered == WinType.GAMMON -> pBgGood
            else -> true
        }
    }

    /**
     * The result to volunteer from the resigner's probabilities [probs]
     * (index 0 win, 3 lose gammon, 4 lose backgammon); null means play on.
     * Grades above [opponentHighest] don't count and are ignored.
     */
    fun offer(probs: List<Float>, opponentHighest: WinType): WinType? {
        val win = probs[0]
        // Grades the opponent can't count are zeroed, so with a cap of single the gammon chance
        // never blocks a single offer.
        val loseGammon = if (opponentHighest >= WinType.GAMMON) probs[3] else 0.0f
        val loseBackgammon = if (opponentHighest >= WinType.BACKGAMMON) probs[4] else 0.0f
        // Only a player who is certain to lose resigns.
        if (win > CERTAIN) return null
        return when {
            // 0.9995 equals 1 − CERTAIN, so a near-certain backgammon loss is offered as a
            // backgammon.
            loseBackgammon >= 0.9995f -> WinType.BACKGAMMON
            // A gammon is offered only when a backgammon is also ruled out.
            loseGammon >= 0.9995f && loseBackgammon <= CERTAIN -> WinType.GAMMON
            // Reached only when a gammon is ruled out; a gammon chance of, say, 0.5 falls through
            // to null.
            loseGammon <= CERTAIN -> WinType.SINGLE
            else -> null // grade of the loss still open: play on
        }
    }
}
