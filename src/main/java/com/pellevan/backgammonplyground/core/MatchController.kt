/*
 * Advances a backgammon match one action at a time, turning each human or computer action into a
 * new MatchState and a DecisionRecord with optional feedback. Human entry points require player
 * 0's turn (or player 0 as responder) and computer steps require player 1. Each step checks the
 * phase, evaluates the position with the engine as the settings allow, records the decision on the
 * game and then applies the game transition. Analysis runs now, is deferred (the record is marked
 * pending unless a cached evaluation exists), or is skipped, with separate rules for human and
 * computer decisions. The only mutable state is the error-factor cache and the single reused
 * mistake maker, and callers must follow the game's phase order.
 */
package com.pellevan.backgammonplyground.core

import java.util.concurrent.ConcurrentHashMap

/**
 * Drives a match: ties [AnalysisEngine] and [DiceSource] to [MatchState], records every
 * decision and produces the computer's actions.
 *
 * [opponents] supplies the engine that plays the computer side for an [EngineKind];
 * [engine] does analysis, hints and auto-play.
 */
class MatchController(
    private val engine: AnalysisEngine,
    private val dice: DiceSource,
    var settings: AnalysisSettings = AnalysisSettings(),
    private val opponents: (EngineKind) -> AnalysisEngine = { engine },
) {
    /** Engine for the computer side by its kind; the default one simply returns [engine]. */
    private fun cpu(m: MatchState): AnalysisEngine = opponents(m.engine)

    /** Error factors by match length. */
    private val factorCache = ConcurrentHashMap<Int, Float>()

    /** Error factor for the match length, cached. */
    private fun factor(m: MatchState): Float {
        // The factor depends only on the match length, so one entry per length is enough.
        val length = m.rules.length
        // On a miss the factor is computed and stored with putIfAbsent. If another caller stored a
        // value first, that stored value is returned instead, so every caller gets the same cached
        // number.
        return factorCache[length] ?: run {
            val value = XgRules.errorFactor(length)
            factorCache.putIfAbsent(length, value) ?: value
        }
    }

    /** Mistake maker for the computer at [CpuLevel.MISTAKES], reused while its rate stays the same. */
    private var maker: Pair<MistakeRate, MistakeMaker>? = null
    // Returns null unless the level is MISTAKES and the match has a rate.
    private fun mistakeMaker(m: MatchState): MistakeMaker? {
        val rate = m.mistakes?.takeIf { m.cpuLevel == CpuLevel.MISTAKES } ?: return null
        // Only one maker is kept. Any rate not equal to the stored one replaces it with a fresh
        // maker.
        maker?.let { if (it.first == rate) return it.second }
        val fresh = MistakeMaker(rate)
        maker = rate to fresh
        return fresh
    }

    // NOW evaluates immediately, LATER only looks in the engine's cache and marks unevaluated
    // records pending, and NONE records without evaluation.
    private enum class Analysis { NOW, LATER, NONE }

    // Auto-played decisions never get human analysis, and settings.none takes precedence over
    // deferred.
    private fun humanAnalysis(auto: Boolean): Analysis = when {
        auto || settings.none -> Analysis.NONE
        settings.deferred -> Analysis.LATER
        else -> Analysis.NOW
    }

    /** Light analysis of computer decisions: on when computer analysis is off but analysis in general isn't. */
    private val cpuLight get() = !settings.analyzeCpu && !settings.none

    /** Cube evaluation for the computer's own decision: cached if there is one, else by shortcut. */
    private fun cpuCubeAnalysis(m: MatchState): CubeEval? =
        engine.cachedCube(m.game.board, m.ctx(), settings.cubePlies)
            ?: CubeShortcut.cubeDecision(engine, m.game.board, m.ctx(), settings.cubePlies, DecisionKind.NO_DOUBLE)

    /** Cube evaluation recorded with a computer answer, reusing [eval] when there is one. */
    private fun cpuCubeAnalysis(m: MatchState, eval: CubeEval?): CubeEval? =
        if (!settings.analyzeCpu) {
            // With computer analysis off, the answer gets only the light 1-ply evaluation, reusing
            // the human's evaluation when one was passed. Otherwise it gets nothing.
            if (cpuLight) eval ?: analyzeCube(m, LIGHT_PLIES) else null
        } else {
            // With computer analysis on, a passed evaluation is reused. Otherwise it is computed
            // now or looked up in the cache, following the deferred setting.
            eval ?: cubeAnalysis(m, if (settings.deferred) Analysis.LATER else Analysis.NOW)
        }

    // Depth values here are codes produced by Depth, compared elsewhere through Depth.of.
    companion object {
        /** Depth of the light analysis of computer decisions. */
        val LIGHT_PLIES = Depth(1).code

        /** Deepest search used to confirm a computer resignation. */
        const val RESIGN_CONFIRM_PLIES = 3

        /** Candidates kept in a [CheckerAnalysis]; a played move ranked lower is appended. */
        const val MAX_CANDIDATES = 10
    }

    /** Marks a record as pending when analysis is deferred and it has no evaluation yet. */
    private fun later(r: DecisionRecord, how: Analysis): DecisionRecord =
        if (how == Analysis.LATER && r.cubeEval == null && r.checker == null)
            // A record that already holds a cube or checker evaluation is never marked pending,
            // for example after a cache hit under LATER.
            r.copy(pending = true) else r

    // Same three modes as humanAnalysis, but driven by analyzeCpu and with no auto exemption.
    private fun cpuAnalysis(): Analysis = when {
        !settings.analyzeCpu -> Analysis.NONE
        settings.deferred -> Analysis.LATER
        else -> Analysis.NOW
    }

    // ---- opening roll ----------------------------------------------------

    fun openingRoll(m: MatchState): MatchState {
        // Only valid before the first roll of a game.
        require(m.game.phase == Phase.OPENING)
        var h1: Int; var h2: Int
        // Ties are rerolled, because the opening roll must have two different dice.
        do { h1 = dice.die(); h2 = dice.die() } while (h1 == h2)
        // The higher die picks the starting side: 5 and 3 give player 0, and 2 and 6 give player
        // 1.
        val player = if (h1 > h2) 0 else 1
        // Luck is measured from the starter's context, with the final flag set to true for the
        // opening roll.
        val luck = if (settings.luck) engine.luck(m.game.board, m.ctx(player), h1, h2, true) else null
        return m.copy(game = m.game.openingRoll(h1, h2, luck))
    }

    // ---- rolling ---------------------------------------------------------

    /** Rolls the dice and, if luck is tracked, measures it. */
    private fun rollDice(m: MatchState): MatchState {
        // Luck is measured against the board as it stands before the roll.
        val roll = dice.roll()
        val luck = if (settings.luck)
            engine.luck(m.game.board, m.ctx(), roll.d1, roll.d2, false) else null
        return m.copy(game = m.game.roll(roll, luck))
    }

    // Common fields of every record. Beavers are never marked allowed for checker records,
    // whatever the rules say.
    private fun baseRecord(m: MatchState, player: Int, kind: DecisionKind) = DecisionRecord(
        player = player, kind = kind, board = m.game.board, cube = m.game.cube,
        score = m.score, crawford = m.game.crawford,
        beavers = kind != DecisionKind.CHECKER && m.rules.beaversAllowed,
    )

    /** Weighted error and its severity; null when the record has no error. */
    private fun feedbackFor(m: MatchState, d: DecisionRecord): Feedback? {
        // The raw error is scaled by the match-length factor before grading. For example, an error
        // of 0.05 with a factor of 1.2 is graded as 0.06.
        val e = d.error ?: return null
        val w = e * factor(m)
        return Feedback(d, w, XgRules.severity(w))
    }

    // ---- checker analysis (read-only) ------------------------------------

    fun analyzeChecker(board: Board, ctx: CubeContext, d: Dice,
                       played: Move?, plies: Int = settings.plies): CheckerAnalysis {
        // Passing the played move makes the engine report its rank as playedIndex.
        val ranked = engine.rankMoves(board, ctx, d.d1, d.d2, plies, played)
        val all = ranked.candidates
        // Depth of the top candidate when it is at least 100; otherwise the requested depth,
        // falling back to its plain form when it is a search but no candidate came from one.
        val resolvedPlies = all.firstOrNull()?.plies?.takeIf { it >= 100 }
            ?: Depth.resolve(plies, ctx.matchLength > 0).let { want ->
                if (Depth.of(want).search != null && all.isNotEmpty() &&
                    all.none { Depth.of(it.plies).search != null }) Depth.of(want).plain.code
                else want
            }
        // An empty engine name is stored as null.
        val engineName = engine.name.ifEmpty { null }
        // With no legal candidates the analysis has no played index (-1), zero equities and zero
        // options.
        if (all.isEmpty()) return CheckerAnalysis(all, -1, 0f, 0f, 0f, 0, resolvedPlies, engineName)
        // With 15 candidates and the played move ranked 12th (index 12), the first 10 are kept,
        // all[12] is appended as an eleventh entry, and playedIndex becomes 10.
        val cut = ArrayList(all.take(MAX_CANDIDATES))
        var idx = ranked.playedIndex
        // The played move ranked below the kept candidates: append it so it can be shown.
        if (idx >= MAX_CANDIDATES) { cut += all[idx]; idx = cut.lastIndex }
        // When no move was played or it wasn't found, the best equity stands in as the played
        // equity.
        val playedEq = if (ranked.playedIndex >= 0) all[ranked.playedIndex].equity else all[0].equity
        return CheckerAnalysis(
            candidates = cut,
            playedIndex = idx,
            playedEquity = playedEq,
            bestEquity = all[0].equity,
            worstEquity = all.minOf { it.equity },
            legalMoves = all.size,
            plies = resolvedPlies,
            engine = engineName,
        )
    }

    /** Records a checker move, analysing it at [plies] when given. */
    private fun recordChecker(
        m: MatchState,
        move: Move,
        hinted: Boolean,
        /** null: the move is recorded without analysis. */
        plies: Int?,
        auto: Boolean = false,
        /** Analysis is deferred: the record is marked pending when not analysed now. */
        pending: Boolean = false,
        /** Whether the move counts in the rated statistics. */
        rated: Boolean = true,
    ): Pair<MatchState, DecisionRecord> {
        // Dice must already be rolled; requireNotNull throws otherwise.
        val g = m.game
        val d = requireNotNull(g.dice)
        val player = g.turn
        // plies == null skips analysis entirely, so the record has no checker analysis and no
        // error.
        val evt = plies?.let { analyzeChecker(g.board, m.ctx(), d, played = move, plies = it) }
        // A move is rated only when the analysis marks it as a real decision, it wasn't hinted or
        // auto-played, and the caller allows rating. Pending is set only when analysis was
        // requested deferred and none ran.
        val rec = baseRecord(m, player, DecisionKind.CHECKER).copy(
            dice = d, move = move, checker = evt, error = evt?.error,
            counted = evt?.isDecision == true && !hinted && !auto && rated,
            hinted = hinted, auto = auto, pending = pending && evt == null,
        )
        // The record is added before the move is applied, so it belongs to the pre-move position
        // that baseRecord captured.
        return m.copy(game = g.record(rec).move(move, m.rules)) to rec
    }

    // ---- double decisions ------------------------------------------------

    /** Records a double / no-double decision; the error comes from [DecisionMath.doubleError]. */
    private fun recordDoubleDecision(
        m: MatchState, doubled: Boolean, evt: CubeEval?,
        hinted: Boolean, auto: Boolean = false,
    ): DecisionRecord {
        // Without an evaluation the record has no error and is unrated.
        val kind = if (doubled) DecisionKind.DOUBLE else DecisionKind.NO_DOUBLE
        // The decision is attributed to the player on turn, who is the potential doubler.
        return baseRecord(m, m.game.turn, kind).copy(
            cubeEval = evt,
            error = evt?.let { DecisionMath.doubleError(it, doubled, m.rules.beaversAllowed) },
            counted = evt != null && !hinted && !auto && DecisionMath.isDoubleDecision(evt, doubled),
            hinted = hinted, auto = auto,
        )
    }

    // ---- take decisions --------------------------------------------------

    /** Records the responder's take, pass or beaver. */
    private fun recordTakeDecision(
        m: MatchState, kind: DecisionKind, evt: CubeEval?, hinted: Boolean, auto: Boolean = false,
    ): DecisionRecord {
        // Attributed to the responder rather than the player on turn. Beaver legality comes from
        // the rules.
        return baseRecord(m, m.game.responder, kind).copy(
            cubeEval = evt,
            error = evt?.let { DecisionMath.takeError(it, kind, m.rules.beaversAllowed) },
            counted = evt != null && !hinted && !auto,
            hinted = hinted, auto = auto,
        )
    }

    /** Records a raccoon / no-raccoon decision; the error comes from [DecisionMath.raccoonError]. */
    private fun recordRaccoonDecision(
        m: MatchState, raccoon: Boolean, evt: CubeEval?, hinted: Boolean, auto: Boolean = false,
    ): DecisionRecord {
        // A raccoon answers a beaver, so it belongs to the original doubler, who is still on turn.
        val kind = if (raccoon) DecisionKind.RACCOON else DecisionKind.NO_RACCOON
        return baseRecord(m, m.game.turn, kind).copy(
            cubeEval = evt,
            error = evt?.let { DecisionMath.raccoonError(it, raccoon) },
            counted = evt != null && !hinted && !auto,
            hinted = hinted, auto = auto,
        )
    }

    // A pass overrides the beaver flag, and a beaver is downgraded to a take when the rules forbid
    // it. For example, take with beaver under no-beaver rules gives TAKE.
    private fun responseKind(m: MatchState, take: Boolean, beaver: Boolean) = when {
        !take -> DecisionKind.PASS
        beaver && m.rules.beaversAllowed -> DecisionKind.BEAVER
        else -> DecisionKind.TAKE
    }

    // Every kind other than PASS or BEAVER is applied as a plain take.
    private fun respond(g: GameState, kind: DecisionKind, rules: MatchRules) = when (kind) {
        DecisionKind.PASS -> g.pass()
        DecisionKind.BEAVER -> g.beaver(rules.raccoonsAllowed)
        else -> g.take()
    }

    // ---- cube evaluation ---------------------------------------------

    fun analyzeCube(m: MatchState, plies: Int = settings.cubePlies): CubeEval =
        engine.cubeDecision(m.game.board, m.ctx(), plies)

    /**
     * Cube verdict before a roll. A quick evaluation at [AnalysisSettings.quickCubePlies] is used
     * when it already shows a clear doubling error or a hopeless position; otherwise the full
     * [analyzeCube] runs.
     */
    fun rollCubeEval(m: MatchState): CubeEval {
        // The quick pass runs only when it is enabled and strictly shallower than the full cube
        // depth.
        val fastPlies = settings.quickCubePlies
        if (fastPlies > 0 && Depth.of(fastPlies).plies < Depth.of(settings.cubePlies).plies) {
            val fast = engine.cubeDecision(m.game.board, m.ctx(), fastPlies)
            // Equity after double/take as computed by DecisionMath.afterDouble, taking beaver
            // rules into account.
            val doubleTake = DecisionMath.afterDouble(fast, m.rules.beaversAllowed)
            // The weighted cost of doubling in this position, on the same scale as feedback.
            val inaccuracy = DecisionMath.doubleError(fast, true, m.rules.beaversAllowed) * factor(m)
            // Hopeless: lost without doubling, and doubling doesn't help.
            val easy = fast.noDouble <= -0.9f && doubleTake <= -0.9f && doubleTake <= fast.noDouble + 0.0005f
            // The quick result is trusted only when the cube is available and either doubling is
            // clearly wrong (weighted error above 0.08) or the position is hopeless.
            if (fast.cubeAvailable && (inaccuracy > 0.08f || easy)) return fast
        }
        return analyzeCube(m)
    }

    /** Cube evaluation for the given mode: computed now, taken from the engine's cache, or none. */
    private fun cubeAnalysis(m: MatchState, analysis: Analysis): CubeEval? = when (analysis) {
        // NOW goes through analyzeCube at the full cube depth, not through the quick rollCubeEval
        // path.
        Analysis.NOW -> analyzeCube(m)
        // A cache miss yields null, and later then marks the record pending.
        Analysis.LATER -> engine.cachedCube(m.game.board, m.ctx(), settings.cubePlies)
        Analysis.NONE -> null
    }

    // ---- double -----------------------------------------------------

    /** Human doesn't double and rolls. */
    fun humanRoll(m: MatchState, hinted: Boolean = false, auto: Boolean = false):
        Pair<MatchState, Feedback?> {
        // Feedback comes only from the no-double decision. The roll itself has no feedback.
        val (next, feedback) = humanNoDouble(m, hinted, auto)
        return rollDice(next) to feedback
    }

    /** Records the human's decision not to double before rolling. */
    fun humanNoDouble(m: MatchState, hinted: Boolean = false, auto: Boolean = false):
        Pair<MatchState, Feedback?> {
        // Called only before player 0 rolls. Decisions where doubling isn't allowed are not
        // recorded at all.
        require(m.game.phase == Phase.PRE_ROLL && m.game.turn == 0)
        val analysis = humanAnalysis(auto)
        if (analysis != Analysis.NONE && m.game.mayDouble(m.rules, m.score)) {
            // Immediate analysis uses the quick-or-full verdict. Deferred analysis only checks the
            // cache.
            val evt = if (analysis == Analysis.NOW) rollCubeEval(m) else cubeAnalysis(m, analysis)
            // Nothing is recorded when the evaluation shows the cube isn't available.
            if (evt == null || evt.cubeAvailable) {
                // auto is passed as false because auto play already forces Analysis.NONE and skips
                // this block.
                val rec = later(recordDoubleDecision(m, doubled = false, evt, hinted, auto = false), analysis)
                val next = m.copy(game = m.game.record(rec))
                return next to feedbackFor(m, rec)
            }
        }
        // Without analysis, or when the human may not double, the state is returned unchanged.
        return m to null
    }

    /** Rolls human's dice. */
    fun rollForHuman(m: MatchState): MatchState {
        // Rolls without recording a no-double decision, unlike humanRoll.
        require(m.game.phase == Phase.PRE_ROLL && m.game.turn == 0)
        return rollDice(m)
    }

    /** Human doubles; the computer answers right away. */
    fun humanDouble(m: MatchState, hinted: Boolean = false, auto: Boolean = false):
        Pair<MatchState, Feedback?> {
        // The human must be on turn and allowed to double under the rules and score.
        require(m.game.mayDouble(m.rules, m.score) && m.game.turn == 0)
        val analysis = humanAnalysis(auto)
        // The computer's own view decides its answer.
        val view = cpuCubeView(m)
        // This evaluation serves both the human's double record and, through cpuCubeAnalysis, the
        // computer's answer.
        val evt = cubeAnalysis(m, analysis)
        val rec = later(recordDoubleDecision(m, doubled = true, evt, hinted, auto), analysis)
        val fb = feedbackFor(m, rec)
        // The human's record is added before the cube is turned.
        var next = m.copy(game = m.game.record(rec).double())
        // At the mistakes level the maker decides the take. Otherwise the computer's view decides.
        val shouldTake = mistakeMaker(m)?.take(view, factor(m)) ?: view.shouldTake
        // A beaver is wanted when the view puts double/take below zero. responseKind drops it when
        // beavers aren't allowed.
        val kind = responseKind(m, shouldTake, view.doubleTake < 0f)
        // The answer is recorded against the doubled state so that its cube reflects the double.
        // The evaluation reused for it comes from the pre-double state.
        val resp = recordTakeDecision(next, kind, cpuCubeAnalysis(m, evt), hinted = false)
        // rated clears the rating unless computer analysis is on, and later may mark the record
        // pending.
        next = next.copy(game = respond(next.game.record(later(rated(resp), cpuAnalysis())), kind, m.rules))
        return next to fb
    }

    /** Human takes, passes or beavers; after a beaver the computer decides on a raccoon. */
    fun humanRespond(m: MatchState, take: Boolean, hinted: Boolean = false,
                     auto: Boolean = false, beaver: Boolean = false):
        Pair<MatchState, Feedback?> {
        // Only valid while player 0 is answering a double.
        require(m.game.phase == Phase.DOUBLED && m.game.responder == 0)
        val analysis = humanAnalysis(auto)
        val evt = cubeAnalysis(m, analysis)
        val kind = responseKind(m, take, beaver)
        val rec = later(recordTakeDecision(m, kind, evt, hinted, auto), analysis)
        var next = m.copy(game = respond(m.game.record(rec), kind, m.rules))
        // Only a beaver leads to BEAVERED, where the computer, still on turn, must choose between
        // a raccoon and accepting.
        if (next.game.phase == Phase.BEAVERED) {
            // The raccoon choice uses the computer's view of the position before the beaver, and
            // no mistake maker is involved.
            val raccoon = cpuCubeView(m).doubleTake > 0f
            val recR = recordRaccoonDecision(next, raccoon, cpuCubeAnalysis(m, evt), hinted = false)
            next = next.copy(game = next.game.record(later(rated(recR), cpuAnalysis()))
                .let { g -> if (raccoon) g.raccoon() else g.acceptBeaver() })
        }
        // Only the human's answer produces feedback. The computer's raccoon record does not.
        return next to feedbackFor(m, rec)
    }

    /** Human answers the computer's beaver ([Phase.BEAVERED]) with a raccoon or accepts it. */
    fun humanAnswerBeaver(m: MatchState, raccoon: Boolean, hinted: Boolean = false,
                          auto: Boolean = false): Pair<MatchState, Feedback?> {
        // Player 0 is on turn here, having doubled and been beavered.
        require(m.game.phase == Phase.BEAVERED && m.game.turn == 0)
        val analysis = humanAnalysis(auto)
        // Unlike take decisions, the raccoon error ignores beaver rules.
        val rec = later(recordRaccoonDecision(m, raccoon, cubeAnalysis(m, analysis), hinted, auto), analysis)
        val next = m.copy(game = (if (raccoon) m.game.record(rec).raccoon()
                                  else m.game.record(rec).acceptBeaver()))
        return next to feedbackFor(m, rec)
    }

    // ---- checker moves ---------------------------------------------------

    /** Human checker move. */
    fun humanMove(m: MatchState, move: Move, hinted: Boolean = false,
                  auto: Boolean = false): Pair<MatchState, Feedback?> {
        // Requires player 0 to be on turn with dice rolled.
        require(m.game.phase == Phase.MOVING && m.game.turn == 0)
        val analysis = humanAnalysis(auto)
        // Deferred analysis passes no depth and asks recordChecker to mark the record pending
        // instead.
        val plies = if (analysis == Analysis.NOW) settings.plies else null
        val (next, rec) = recordChecker(m, move, hinted, plies, auto, pending = analysis == Analysis.LATER)
        return next to feedbackFor(m, rec)
    }

    // ---- resignation -----------------------------------------------------

    /**
     * Human offers to resign [type]. The computer accepts when [type] is at least the highest
     * result it can score, otherwise by its gammon and backgammon chances.
     *
     * Returns the updated state and whether the offer was accepted.
     */
    fun humanResign(m: MatchState, type: WinType): Pair<MatchState, Boolean> {
        // Allowed only on player 0's own turn, before or after rolling.
        val g = m.game
        require(g.turn == 0 && (g.phase == Phase.PRE_ROLL || g.phase == Phase.MOVING))
        // The highest result that counts for the computer under the cube and score, computed by
        // Resignation.highestCounted with winner = 1.
        val worthUp = Resignation.highestCounted(m.rules, g.cube, m.score, winner = 1)
        // Because of the short circuit, the engine is consulted only when the offer is below that
        // maximum.
        val accepted = type >= worthUp || run {
            val (pG, pBg) = cpuWinningChances(m)
            Resignation.accepts(type, pG, pBg, worthUp)
        }
        val offered = g.offerResign(type)
        // The offer is always placed on the game first, then accepted or rejected.
        return m.copy(game = if (accepted) offered.acceptResign(m.rules) else offered.rejectResign()) to accepted
    }

    /** Plain (non-search) depth for the winning-chances estimate. */
    private fun chancesDepth(m: MatchState) =
        Depth.of(Depth.resolve(settings.cubePlies, m.ctx().matchLength > 0)).plain.code

    // Returns the two chances that humanResign uses as pG and pBg.
    private fun cpuWinningChances(m: MatchState): Pair<Float, Float> {
        val g = m.game
        val d = g.dice
        // While the human is moving, the best move for the human's roll is ranked and its
        // probabilities are used.
        return if (g.phase == Phase.MOVING && d != null) {
            val top = engine.rankMoves(g.board, m.ctx(), d.d1, d.d2, settings.plies, null).candidates.firstOrNull()
            // With no candidate move, a cube evaluation from the computer's context is used, which
            // reads different array entries than the move-based path.
            top?.let { it.probs[3] to it.probs[4] } ?: engine.cubeDecision(g.board, m.ctx(1), chancesDepth(m)).probs
                .let { it[1] to it[2] }
        } else {
            // Before the roll, the evaluation is made from the human's context.
            engine.cubeDecision(g.board, m.ctx(0), chancesDepth(m)).probs.let { it[3] to it[4] }
        }
    }

    /** Human answers the computer's resignation offer. */
    fun humanAnswerResign(m: MatchState, accept: Boolean): MatchState {
        val g = m.game
        // Only valid while a computer offer is pending on its turn.
        require(g.turn == 1 && g.resignOffer != null)
        return m.copy(game = if (accept) g.acceptResign(m.rules) else g.rejectResign())
    }

    /** The computer's own view of the cube: at the mistake rate's cube depth, else at its level. */
    private fun cpuCubeView(m: MatchState): CubeEval =
        m.mistakes?.takeIf { m.cpuLevel == CpuLevel.MISTAKES }
            ?.let { cpu(m).cubeDecision(m.game.board, m.ctx(), it.cubeDepth) }
            ?: run { cpu(m).cubeDecisionAtLevel(m.game.board, m.ctx(), m.cpuLevel) }

    // ---- automation and hints --------------------------------------------

    /** Best move for auto-play; [Move.NONE] when there is none. */
    fun autoMove(m: MatchState): Move {
        // Dice must be rolled before asking for an auto move.
        val d = requireNotNull(m.game.dice)
        // An explicit autoChecker depth wins. Otherwise autoPlies of 1 or less means Depth(1), and
        // for example 3 means Depth(3, MoveFilter.NARROW).
        val depth = settings.autoChecker
            ?: (if (settings.autoPlies <= 1) Depth(1) else Depth(settings.autoPlies, MoveFilter.NARROW)).code
        // The top-ranked move is chosen, and Move.NONE is returned when no move exists.
        return engine.rankMoves(m.game.board, m.ctx(), d.d1, d.d2, depth, null).candidates.firstOrNull()?.move
            ?: Move.NONE
    }

    /** Cube evaluation for auto-play. */
    fun autoCube(m: MatchState): CubeEval =
        engine.cubeDecision(m.game.board, m.ctx(),
            settings.autoCube ?: Depth(settings.autoPlies.coerceAtLeast(1)).code)

    /** Highest ranked of [moves], compared by resulting position; the first one if none is ranked. */
    fun bestAmong(m: MatchState, moves: List<Move>, plies: Int): Move? {
        // Requires rolled dice, because the ranking depends on them.
        val d = requireNotNull(m.game.dice)
        val board = m.game.board
        // Moves are compared by the position they produce, so different notations of the same play
        // match.
        val wanted = moves.map { board.applyMove(m.game.turn, it) }.toSet()
        // Returns the first ranked candidate reaching a wanted position. If none match, the first
        // of moves is returned, or null when moves is empty.
        return engine.rankMoves(board, m.ctx(), d.d1, d.d2, plies, null).candidates
            .firstOrNull { wanted.contains(board.applyMove(m.game.turn, it.move)) }?.move
            ?: moves.firstOrNull()
    }

    /** Ranked moves for the current dice. */
    fun hintMoves(m: MatchState): CheckerAnalysis {
        // Requires rolled dice. The analysis runs at settings.plies with no played move, so the
        // played index comes from the engine.
        val d = requireNotNull(m.game.dice)
        return analyzeChecker(m.game.board, m.ctx(), d, null)
    }

    // ---- computer --------------------------------------------------------

    /** Computer rolls if dice are available, otherwise waits for them. */
    private fun cpuRollOrWait(m: MatchState): Pair<MatchState, CpuAction> {
        // The state is returned unchanged, and the caller must call again once dice are ready.
        if (!dice.ready()) return m to CpuAction.NeedsDice
        val next = rollDice(m)
        return next to CpuAction.Rolled
    }

    // Rolls without the readiness check and without recording a cube decision.
    fun cpuRoll(m: MatchState): MatchState = rollDice(m)

    /** One computer action for the current phase. */
    fun cpuStep(m: MatchState): Pair<MatchState, CpuAction> {
        // Each call performs one action and returns control, so the caller loops until the turn
        // passes.
        val g = m.game
        require(g.turn == 1)
        when (g.phase) {
            Phase.PRE_ROLL -> {
                // The game stays in this phase until humanAnswerResign clears the offer.
                require(g.resignOffer == null) { "waiting for the answer to the computer's resignation" }
                // Resignation is considered before the cube. An offer ends this step without
                // rolling.
                resolveCpuResignation(m)?.let { offered ->
                    return m.copy(game = g.offerResign(offered)) to CpuAction.OffersResign(offered)
                }
                if (g.mayDouble(m.rules, m.score)) {
                    // The decision comes from the computer's own view, while eval only feeds the
                    // record.
                    val view = cpuCubeView(m)
                    val analysis = cpuAnalysis()
                    // NOW uses the cached or shortcut evaluation. LATER uses only the cache. When
                    // both yield null, the light 1-ply evaluation runs when cpuLight is on.
                    val eval = (if (analysis == Analysis.NOW) cpuCubeAnalysis(m)
                    else cubeAnalysis(m, analysis))
                        ?: if (cpuLight) analyzeCube(m, LIGHT_PLIES) else null
                    val doubles = mistakeMaker(m)?.double_(view, factor(m)) ?: view.shouldDouble
                    // A double also requires the view to report the cube as available.
                    if (view.cubeAvailable && doubles) {
                        val rec = recordDoubleDecision(m, doubled = true, eval, hinted = false)
                        val next = m.copy(game = m.game.record(later(rated(rec), analysis)).double())
                        return next to CpuAction.Doubled
                    }
                    // "No double" is recorded when the cube is available, or pending when analysis is deferred.
                    if (view.cubeAvailable &&
                        (eval?.cubeAvailable ?: (analysis == Analysis.LATER))) {
                        val rec = recordDoubleDecision(m, doubled = false, eval, hinted = false)
                        // The record is attached before rolling, and if dice aren't ready the
                        // recorded state is returned with NeedsDice.
                        return cpuRollOrWait(m.copy(game = g.record(later(rated(rec), analysis))))
                    }
                }
                return cpuRollOrWait(m)
            }
            Phase.MOVING -> {
                // The computer must have rolled before moving.
                val d = requireNotNull(g.dice)
                // At the mistakes level the move is picked from candidates ranked at the rate's depth.
                val mk = mistakeMaker(m)
                // Candidates are ranked at the rate's checker depth, and the maker chooses among
                // them using the match-length factor.
                val move = if (mk != null) {
                    val variants = cpu(m).rankMoves(g.board, m.ctx(), d.d1, d.d2,
                        requireNotNull(m.mistakes).checkerDepth, null).candidates
                    mk.checker(variants, factor(m))
                } else {
                    cpu(m).chooseMove(g.board, m.ctx(), d.d1, d.d2, m.cpuLevel)
                }
                val analysis = cpuAnalysis()
                // Immediate analysis uses cpuPlies, and light analysis uses 1 ply. With neither,
                // the move is recorded unanalysed.
                val plies = if (analysis == Analysis.NOW) settings.cpuPlies
                else if (cpuLight) LIGHT_PLIES else null
                val (next, _) = recordChecker(
                    m, move, hinted = false, plies = plies,
                    pending = analysis == Analysis.LATER,
                    // Computer moves count in the statistics only with computer analysis on.
                    rated = settings.analyzeCpu,
                )
                // recordChecker has already applied the move to the game, so the returned state is
                // after the move.
                return next to CpuAction.Moved(move)
            }
            else -> error("computer cannot act in phase ${g.phase}")
        }
    }

    // Outcome of one cpuStep call, telling the caller what happened and whether to wait for dice.
    sealed interface CpuAction {
        data class Moved(val move: Move) : CpuAction
        data object Rolled : CpuAction
        data object NeedsDice : CpuAction
        data object Doubled : CpuAction
        data class OffersResign(val type: WinType) : CpuAction
    }

    /** Computer decisions are unrated unless computer analysis is on. */
    private fun rated(r: DecisionRecord): DecisionRecord =
        if (settings.analyzeCpu) r else r.copy(counted = false)

    /**
     * Resignation the computer offers: found by a quick 0-ply check and confirmed deeper;
     * none when it is not above the one the human already rejected.
     */
    private fun resolveCpuResignation(m: MatchState): WinType? {
        // Offers are measured against the highest result counted for the human (winner = 0).
        val g = m.game
        val leastWorthUp = Resignation.highestCounted(m.rules, g.cube, m.score, winner = 0)
        val ctx = m.ctx(1)
        // A cheap 0-ply screen from the computer's context decides whether any offer is worth
        // confirming.
        val pAll = cpu(m).cubeDecision(g.board, ctx, 0).probs
        val offer = Resignation.offer(pAll, leastWorthUp) ?: return null
        // An offer no higher than the one the human already rejected is dropped.
        g.resignRejected[1]?.let { if (offer <= it) return null }
        // The confirmation depth is the cube depth capped at 3 plies. For example, a 4-ply cube
        // setting confirms at 3, and at 1 ply the screen result is reused.
        val depth = minOf(Depth.of(settings.cubePlies).plies, RESIGN_CONFIRM_PLIES)
        val pConf = if (depth > 1) cpu(m).cubeDecision(g.board, ctx, Depth(depth).code).probs else pAll
        val confirmed = Resignation.offer(pConf, leastWorthUp) ?: return null
        // The deeper result can differ from the screen, so the rejected-offer check is repeated.
        g.resignRejected[1]?.let { if (confirmed <= it) return null }
        return confirmed
    }
}
