/*
 * Scores finished games and gates doubling. winType grades the loser's position, and result
 * applies the Jacoby exception and the cube value. isDmp detects double match point, and mayDouble
 * decides whether a player may turn the cube under money or match rules.
 */
package com.pellevan.backgammonplyground.core

/** Game outcome plus cube/match arithmetic. */
object Scoring {
    fun winType(board: Board, winner: Int): WinType {
        val loser = Player.other(winner)
        // Any borne-off checker limits the loss to a single; this is checked before the bar and
        // points 18–23.
        if (board.off(loser) > 0) return WinType.SINGLE
        if (board.bar(loser) > 0) return WinType.BACKGAMMON
        // A loser's checker on the bar or on points 18–23 makes a backgammon; otherwise the result
        // is a gammon.
        for (i in 18..23) if (board.count(loser, i) > 0) return WinType.BACKGAMMON
        return WinType.GAMMON
    }

    /**
     * Result of the game with the given winner and cube.  Money sessions with
     * the Jacoby rule count any win as a single while the cube is centred at 1.
     */
    fun result(board: Board, winner: Int, cube: CubeState, rules: MatchRules): GameResult {
        var type = winType(board, winner)
        // Same condition as the money branch of Resignation.highestCounted, so played and resigned
        // games score alike.
        if (rules.isMoney && rules.jacoby && rules.useCube && cube.value == 1 && cube.centred) {
            type = WinType.SINGLE
        }
        return GameResult(winner, type, cube.value * type.multiplier)
    }

    /** Double match point: both sides one point from winning, outside the Crawford game. */
    fun isDmp(matchLength: Int, score: List<Int>, crawford: Boolean): Boolean {
        if (matchLength <= 0 || crawford) return false
        // Every entry must be one away: length 5 with score [4, 4] gives true, and [4, 3] gives
        // false.
        return score.all { it == matchLength - 1 }
    }

    fun mayDouble(
        rules: MatchRules,
        cube: CubeState,
        player: Int,
        score: List<Int>,
        crawfordGame: Boolean,
    ): Boolean {
        if (!rules.useCube || !cube.canBeTurnedBy(player)) return false
        // At a cube value of 64 no further double is allowed.
        if (rules.isMoney) return cube.value < 64
        // Example in a match: length 5, score 3, cube 2 gives 3 + 2 = 5, which is not below 5, so
        // no double.
        if (crawfordGame) return false
        // No doubling once the current cube already wins the match.
        return score[player] + cube.value < rules.length
    }
}
