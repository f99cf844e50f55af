/*
 * The engine surface EngineService hands to every search block: the analysis calls of
 * AnalysisEngine, a stop that reaches the running search at once, the valuation of a single play,
 * and the search settings the service copies onto the engine before each search.
 */
package com.pellevan.backgammonplyground.engine

import com.pellevan.backgammonplyground.core.AnalysisEngine
import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.Candidate
import com.pellevan.backgammonplyground.core.CubeContext
import com.pellevan.backgammonplyground.core.Move

/** An analysis engine that searches and can be stopped. */
interface SearchEngine : AnalysisEngine {

    /** Stops the running search; it returns what it has found so far. */
    fun stopNow()

    /**
     * [move] of the player on roll valued alone at the depth code [plies] (without games), or
     * null when the play cannot be made on [board] or the search was stopped.
     */
    fun valuePlay(board: Board, ctx: CubeContext, move: Move, plies: Int): Candidate?

    /** Games searches skip the games when the best play leads the second by more than [gamesGap]. */
    var gamesOnErrorsOnly: Boolean

    /** The lead of the best play, in equity, beyond which [gamesOnErrorsOnly] skips the games. */
    var gamesGap: Float

    /** Plies a race is searched at instead of a deeper or games depth; 0 leaves races alone. */
    var raceDepth: Int

    /** T-Roller checker searches without a gate play their games through the T3 gate. */
    var gatesOnly: Boolean

    /** Plays are ranked by cubeful equity rather than cubeless. */
    var cubefulCheckers: Boolean
}
