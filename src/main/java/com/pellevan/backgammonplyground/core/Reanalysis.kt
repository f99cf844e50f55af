/*
 * Re-runs engine analysis on stored decision records and returns updated copies carrying fresh
 * evaluations, errors and counted flags. Reanalysis holds the engine and both depths. Checker
 * decisions go through a MatchController built from them. Cube decisions go to the engine
 * directly, or through CubeShortcut when shortcut is set. The companion functions find non-auto
 * player-1 decisions that lack any stored analysis. PlayOut picks match decisions whose stored
 * depth used no search when the requested depth uses a TR roller.
 */
package com.pellevan.backgammonplyground.core

/**
 * Re-evaluates recorded decisions with the given engine at fixed checker and cube depths,
 * optionally using [CubeShortcut] for cube decisions.
 */
class Reanalysis(
    private val engine: AnalysisEngine,
    private val checkerDepth: Int,
    private val cubeDepth: Int,
    private val shortcut: Boolean = false,
) {
    /**
     * Built once per instance with secure dice; only its analyzeChecker is used here, always at
     * checkerDepth.
     */
    private val controller = MatchController(engine, DiceSource.secure(), AnalysisSettings(checkerDepth, cubeDepth))

    private fun cube(board: Board, ctx: CubeContext, kind: DecisionKind) =
        if (shortcut) CubeShortcut.cubeDecision(engine, board, ctx, cubeDepth, kind)
        else engine.cubeDecision(board, ctx, cubeDepth)

    /**
     * The onRoll argument sets which side the cube context is evaluated for; every other field
     * comes straight from the record.
     */
    private fun decisionCtx(
        matchLength: Int, d: DecisionRecord, jacoby: Boolean, onRoll: Int
    ): CubeContext = CubeContext(matchLength, d.score, d.crawford, jacoby, d.cube, onRoll)

    /** Whether [d] should be re-evaluated: non-auto decisions of player 0, or of either side
     *  when [cpu] is set. */
    fun wanted(d: DecisionRecord, cpu: Boolean): Boolean =
        !d.auto && (cpu || d.player == 0)

    /** Re-evaluates one decision and stores the new analysis and error on a copy of it.
     *  Hinted or auto decisions are never counted. */
    fun decision(d: DecisionRecord, matchLength: Int, jacoby: Boolean): DecisionRecord {
        // Each kind can narrow this further: checker and double decisions also require the fresh
        // analysis to show a real decision.
        val counted = !d.hinted && !d.auto
        return when (d.kind) {
            DecisionKind.CHECKER -> {
                // A checker record without dice cannot be analysed, so it is returned unchanged.
                val dice = d.dice ?: return d
                // A missing move is analysed as Move.NONE.
                val played = d.move ?: Move.NONE
                val a = controller.analyzeChecker(d.board, decisionCtx(matchLength, d, jacoby, d.player), dice, played, checkerDepth)
                d.copy(checker = a, error = a.error, counted = counted && a.isDecision)
            }
            DecisionKind.DOUBLE, DecisionKind.NO_DOUBLE -> {
                val e = cube(d.board, decisionCtx(matchLength, d, jacoby, d.player), d.kind)
                val err = DecisionMath.doubleError(e, d.kind == DecisionKind.DOUBLE, d.beavers)
                d.copy(cubeEval = e, error = err, counted = counted && DecisionMath.isDoubleDecision(e, d.kind == DecisionKind.DOUBLE))
            }
            DecisionKind.TAKE, DecisionKind.PASS, DecisionKind.BEAVER -> {
                // The take side is the opponent of the recorded player
                val e = cube(d.board, decisionCtx(matchLength, d, jacoby, Player.other(d.player)), d.kind)
                d.copy(cubeEval = e, error = DecisionMath.takeError(e, d.kind, d.beavers), counted = counted)
            }
            DecisionKind.RACCOON, DecisionKind.NO_RACCOON -> {
                // Raccoon decisions always call the engine directly, ignoring the shortcut
                // setting.
                val e = engine.cubeDecision(d.board, decisionCtx(matchLength, d, jacoby, d.player), cubeDepth)
                d.copy(cubeEval = e, error = DecisionMath.raccoonError(e, d.kind == DecisionKind.RACCOON), counted = counted)
            }
        }
    }

    companion object {
        /** A recorded non-auto CPU decision with neither a checker analysis nor a cube evaluation. */
        fun isUnanalyzedCpu(d: DecisionRecord): Boolean =
            d.player == 1 && !d.auto && d.checker == null && d.cubeEval == null

        /** True when some decision in [g] is [isUnanalyzedCpu]. */
        fun unanalyzedCpu(g: GameState): Boolean = g.decisions.any(::isUnanalyzedCpu)

        /** How many decisions across [games] are [isUnanalyzedCpu]. */
        fun unanalyzedCpuCount(games: List<GameState>): Int =
            games.sumOf { g -> g.decisions.count(::isUnanalyzedCpu) }
    }

    object PlayOut {
        /** Whether a match decision should be re-evaluated: its stored analysis was not made with a
         *  search, while the corresponding requested depth uses a TR roller. */
        fun wanted(d: DecisionRecord, matchLength: Int, checker: Depth, cube: Depth): Boolean =
            matchLength > 0 && !d.auto && when {
                // Only a checker analysis with more than one candidate is considered, and its
                // depth is read from the top candidate's plies.
                d.checker?.let { it.candidates.size > 1 } == true ->
                    wantedTr(checker) && Depth.of(d.checker!!.candidates[0].plies).search == null
                // A cube evaluation qualifies only when the cube was available; a null plies value
                // makes the decision unwanted.
                d.cubeEval != null ->
                    wantedTr(cube) && d.cubeEval!!.cubeAvailable &&
                        Depth.of(d.cubeEval!!.plies ?: return false).search == null
                else -> false
            }

        /** True when [x] searches with a TR roller. */
        private fun wantedTr(x: Depth) = x.search?.let(GameSearch::isTRoller) == true
    }
}
