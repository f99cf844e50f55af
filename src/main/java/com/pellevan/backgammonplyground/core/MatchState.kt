/*
 * Holds one match's serializable state: rules, opponent settings, running score and the current
 * game. finishGame folds a finished game's result into the score and either sets the winner or
 * starts a fresh GameState.
 */
package com.pellevan.backgammonplyground.core

import kotlinx.serialization.Serializable

@Serializable
data class MatchState(
    val id: Long = 0,
    val rules: MatchRules,
    val cpuLevel: CpuLevel,
    val mistakes: MistakeRate? = null,
    val engine: EngineKind = EngineKind.PURETD,
    val score: List<Int> = listOf(0, 0),
    val gameNumber: Int = 1,
    val crawfordDone: Boolean = false,
    val game: GameState = GameState(),
    val winner: Int? = null,
    val startedAt: Long = System.currentTimeMillis(),
) {
    val isOver get() = winner != null
    val opponentKey get() = Opponent.key(cpuLevel, mistakes, engine)
    val opponentLabel get() = Opponent.name(cpuLevel, mistakes, engine)

    // contexto de cubo de la jugada con las reglas y el score propios del match
    fun ctx(onRoll: Int = game.turn) = game.cubeContext(rules, score, onRoll)

    // cierra el game (game.result ya seteado); si el match se decide devuelve el
    // estado con winner, si no arma el siguiente game (con flag crawford si toca)
    fun finishGame(): MatchState {
        // Throws IllegalArgumentException if called before game.result is set.
        val r = requireNotNull(game.result)
        // Adds points to a mutable copy, so this state's score list is left untouched.
        val s = score.toMutableList().also { it[r.winner] += r.points }
        // Money sessions never get a winner here; they keep producing new games.
        if (!rules.isMoney && s[r.winner] >= rules.length) {
            return copy(score = s, winner = r.winner)
        }
        // Example: length 5, Crawford on, winner reaches 4, so the next game is Crawford;
        // crawfordDone then stays true, so this fires at most once per match.
        val crawfordNext = !rules.isMoney && rules.crawford && !crawfordDone && s[r.winner] == rules.length - 1
        return copy(
            score = s,
            gameNumber = gameNumber + 1,
            crawfordDone = crawfordDone || crawfordNext,
            game = GameState(crawford = crawfordNext),
        )
    }
}
