/*
 * The project's own engine over the native PureTD calls. A Board becomes the 29-number state the
 * native side reads: [0..23] signed point counts with the side that just moved positive (moving
 * toward 0) and the side to move negative, [24]/[25] their bars, [26]/[27] their checkers off,
 * [28] the id of the side to move, where id 0 is always the side whose decision is searched (the
 * games searches take their scores, cube owner and weight rows by that id). Plays come from core's
 * MoveGenerator and are ranked by the native evaluation at the asked depth, a ply at a time on the
 * plays the move filter keeps; the computer's move follows its CpuLevel; cube decisions use core's
 * cube maths (moneyJanowski for money, MatchCube and MatchCubeSearch over a native roll tree for
 * matches). Depths that ask for games play them through GpuGames while the service lends the kit,
 * else through GamesSearch on the CPU. Every search stops on its monitor or on stopNow.
 */
package com.pellevan.backgammonplyground.engine

import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.Candidate
import com.pellevan.backgammonplyground.core.CpuLevel
import com.pellevan.backgammonplyground.core.CubeContext
import com.pellevan.backgammonplyground.core.CubeEval
import com.pellevan.backgammonplyground.core.CubeState
import com.pellevan.backgammonplyground.core.CubeView
import com.pellevan.backgammonplyground.core.DECIDED_CHANCE
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.Dice
import com.pellevan.backgammonplyground.core.GameSearch
import com.pellevan.backgammonplyground.core.MAX_PLIES
import com.pellevan.backgammonplyground.core.MAX_SEARCHED
import com.pellevan.backgammonplyground.core.MIN_SEARCHED
import com.pellevan.backgammonplyground.core.MatchCube
import com.pellevan.backgammonplyground.core.MatchEquityTable
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.MoveFilter
import com.pellevan.backgammonplyground.core.MoveGenerator
import com.pellevan.backgammonplyground.core.Player
import com.pellevan.backgammonplyground.core.PositionIds
import com.pellevan.backgammonplyground.core.PositionSetup
import com.pellevan.backgammonplyground.core.RankResult
import com.pellevan.backgammonplyground.core.SearchMonitor
import com.pellevan.backgammonplyground.core.cubeLife
import com.pellevan.backgammonplyground.core.invertProbs
import com.pellevan.backgammonplyground.core.moneyJanowski
import java.util.Random
import kotlin.math.abs

class PureTdEngine(
    private val handle: Long,
    private val met: MatchEquityTable = MatchEquityTable(),
    private val engineName: String,
) : SearchEngine {

    override val name: String get() = engineName

    @Volatile override var monitor: SearchMonitor? = null
    @Volatile override var gamesOnErrorsOnly: Boolean = true
    @Volatile override var gamesGap: Float = 0.005f
    @Volatile override var raceDepth: Int = 0
    @Volatile override var gatesOnly: Boolean = false
    @Volatile override var cubefulCheckers: Boolean = true

    /** The GPU games kit while the service lends it to this engine; null plays games on the CPU. */
    @Volatile var gpu: GpuGames? = null
    /** Told why the GPU games failed; that search then plays its games on the CPU. */
    @Volatile var onGpuFailure: ((String) -> Unit)? = null
    /** Worker threads of games played on the CPU. */
    @Volatile var gameThreads: Int = 1
    /** Run first on each CPU games worker, e.g. to lower its priority. */
    @Volatile var workerInit: (() -> Unit)? = null

    /** CPU games, on handles shared from this engine's. */
    private val games by lazy { GamesSearch(handle) }

    /** The monitor of the search now running, so stopNow reaches it. */
    @Volatile private var running: SearchMonitor? = null

    /** Recent cube decisions by board, context and depth code, for cachedCube. */
    private val cubes = object : LinkedHashMap<Triple<Board, CubeContext, Int>, CubeEval>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Triple<Board, CubeContext, Int>, CubeEval>) =
            size > CACHED_CUBES
    }

    private val noise = Random()

    override fun stopNow() {
        running?.requestStop()
        PureTdNative.nativeSetStop(handle, true)
    }

    /** Runs one search with the monitor the service set, or a private one, that the native side obeys. */
    private inline fun <T> searching(block: (SearchMonitor) -> T): T {
        running?.let { return block(it) }
        val mon = monitor ?: SearchMonitor()
        mon.onStop = { PureTdNative.nativeSetStop(handle, true) }
        PureTdNative.nativeSetStop(handle, mon.stop)
        running = mon
        try {
            return block(mon)
        } finally {
            running = null
            mon.onStop = null
        }
    }

    // ---- states and equities ---------------------------------------------------------------

    /** The 29-number state of [board] with [mover] as the side that just moved and id [next] to move. */
    private fun state(board: Board, mover: Int, next: Int): IntArray {
        val opp = Player.other(mover)
        return IntArray(29) { i ->
            when (i) {
                in 0..23 -> board.count(mover, i) - board.count(opp, 23 - i)
                24 -> board.bar(mover)
                25 -> board.bar(opp)
                26 -> board.off(mover)
                27 -> board.off(opp)
                else -> next
            }
        }
    }

    /** The state before the roll of the side on roll, which has id 0. */
    private fun before(board: Board, ctx: CubeContext) = state(board, Player.other(ctx.onRoll), 0)

    private fun view(cube: CubeState, player: Int) = when (cube.owner) {
        -1 -> CubeView.CENTRED
        player -> CubeView.MINE
        else -> CubeView.THEIRS
    }

    /** Points the side on roll and its opponent still need. */
    private fun away(ctx: CubeContext) =
        (ctx.matchLength - ctx.score[ctx.onRoll]) to (ctx.matchLength - ctx.score[Player.other(ctx.onRoll)])

    /** The cube owner as the games searches number it: 0 centred, 1 the side on roll, 2 the other. */
    private fun ownerCode(ctx: CubeContext) = when (ctx.cube.owner) { -1 -> 0; ctx.onRoll -> 1; else -> 2 }

    /** The weight row the native side picks moves by: match-equity swings, or none for money. */
    private fun weights(ctx: CubeContext): FloatArray? {
        if (ctx.matchLength == 0) return null
        val (a, b) = away(ctx)
        return gameWeights(met, a, b, ctx.crawford)[minOf(ctx.cube.value.countTrailingZeroBits(), 7)]
    }

    /** Cube life of a position from its race flag and mean pips, as cubeLife counts it. */
    private fun life(race: Float, pips: Float) =
        if (race == 0f) 0.68 else (0.55 + 0.00125 * pips).coerceIn(0.6, 0.7)

    /**
     * Equity of the side on roll after its play, from its probabilities [p] with the opponent to
     * roll next: cubeful (money Janowski or the match cube model) or cubeless, in emg for matches.
     */
    private fun playEquity(p: List<Float>, x: Double, ctx: CubeContext): Float {
        val v = ctx.cube.value
        val oppView = view(ctx.cube, Player.other(ctx.onRoll))
        if (ctx.matchLength == 0) {
            if (cubefulCheckers) return -moneyJanowski(invertProbs(p), x, oppView, ctx.jacoby).toFloat()
            val gammons = !(ctx.jacoby && ctx.cube.centred)
            return 2 * p[0] - 1 + if (gammons) p[1] + p[2] - p[3] - p[4] else 0f
        }
        val (a, b) = away(ctx)
        val mine = MatchCube(met, p, a, b, ctx.crawford, x)
        val mwc = if (!cubefulCheckers) mine.dead(v)
        else 1 - MatchCube(met, invertProbs(p), b, a, ctx.crawford, x).cubeful(oppView, v)
        return mine.toEmg(mwc, v).toFloat()
    }

    /** The depth [code] stands for here: resolved for money or match, races capped at raceDepth. */
    private fun depthOf(code: Int, ctx: CubeContext, board: Board): Depth {
        val d = Depth.of(Depth.resolve(code, ctx.matchLength > 0))
        // Games need a match; in money play a games depth searches its plies alone.
        val games = if (ctx.matchLength > 0) d else d.plain
        return if (raceDepth > 0 && board.isRace() && (games.search != null || games.plies > raceDepth))
            Depth(raceDepth, games.filter) else games
    }

    private fun decided(p: List<Float>) = p.all { it < DECIDED_CHANCE || it > 1 - DECIDED_CHANCE }

    // ---- checker play ----------------------------------------------------------------------

    override fun rankMoves(board: Board, ctx: CubeContext, d1: Int, d2: Int, plies: Int, played: Move?): RankResult =
        searching { mon ->
            val me = ctx.onRoll
            val plays = MoveGenerator.legalMoves(board, me, d1, d2).filter { !it.isEmpty() }
            val ranked = rank(board, ctx, plays, depthOf(plies, ctx, board), mon)
            val at = played?.let { runCatching { board.applyMove(me, it) }.getOrNull() }
            RankResult(ranked, if (at == null) -1 else ranked.indexOfFirst { board.applyMove(me, it.move) == at })
        }

    /** Deepest first, then by equity, so a play searched less deeply never ranks above one searched more. */
    private fun reach(c: Candidate) = Depth.of(c.plies).let { (if (it.search != null) 100 else 0) + it.plies }

    private val bestFirst = compareByDescending<Candidate> { reach(it) }.thenByDescending { it.equity }

    private fun rank(board: Board, ctx: CubeContext, plays: List<Move>, depth: Depth, mon: SearchMonitor): List<Candidate> {
        if (plays.isEmpty()) return emptyList()
        val afters = plays.map { board.applyMove(ctx.onRoll, it) }
        val states = afters.map { state(it, ctx.onRoll, 1) }
        val xs = afters.map { cubeLife(it) }
        val w = weights(ctx)
        val search = depth.search?.takeIf { !it.cube }
        // A games search ranks at its plies; one without games (4-ply fast) searches its last ply
        // on its plays only.
        val plain = (if (search != null && search.games == 0) search.plies - 1 else depth.plies).coerceIn(1, MAX_PLIES)
        val one = PureTdNative.nativePostProbs(handle, states.flatMap { it.asList() }.toIntArray(), 1, w)
            ?: error("PureTD evaluation failed")
        val cands = plays.indices.map { i ->
            val p = List(5) { one[5 * i + it] }
            Candidate(plays[i], playEquity(p, xs[i], ctx), p, Depth(1, depth.filter).code)
        }.toMutableList()
        for (level in 2..plain) {
            if (mon.stop || cands.all { decided(it.probs) }) break
            val keep = kept(cands, depth.filter)
            for ((k, i) in keep.withIndex()) {
                mon.report("Plays at $level-ply", k, keep.size)
                val p = PureTdNative.nativePostProbs(handle, states[i], level, w) ?: break
                cands[i] = Candidate(plays[i], playEquity(p.toList(), xs[i], ctx), p.toList(), Depth(level, depth.filter).code)
            }
        }
        if (search != null && !mon.stop) searchPlays(ctx, depth, search, cands, states, xs, w, mon)
        return cands.sortedWith(bestFirst)
    }

    /** Indices of the plays searched at the next ply: those the filter keeps at the deepest ply so far. */
    private fun kept(cands: List<Candidate>, filter: MoveFilter): List<Int> {
        val order = cands.indices.sortedWith { x, y -> bestFirst.compare(cands[x], cands[y]) }
        val top = reach(cands[order[0]])
        val last = order.filter { reach(cands[it]) == top }
        val best = cands[last[0]].equity
        val within = last.count { best - cands[it].equity <= filter.within }
        val most = when (filter) { MoveFilter.ALL -> last.size; MoveFilter.FAST -> MIN_SEARCHED; else -> MAX_SEARCHED }
        return last.take(within.coerceAtLeast(MIN_SEARCHED).coerceAtMost(most))
    }

    /**
     * The games (or last ply) of a games depth on its top plays within its window; the games
     * equity is blended with the plies equity by the search's blend.
     */
    private fun searchPlays(
        ctx: CubeContext, depth: Depth, asked: GameSearch, cands: MutableList<Candidate>,
        states: List<IntArray>, xs: List<Double>, w: FloatArray?, mon: SearchMonitor,
    ) {
        val s = if (gatesOnly && GameSearch.isTRoller(asked) && GameSearch.gateOf(asked) == GameSearch.TGate.OFF)
            GameSearch.tRoller(asked.games, false, GameSearch.TGate.T3) else asked
        val order = cands.indices.sortedWith { x, y -> bestFirst.compare(cands[x], cands[y]) }
        val best = cands[order[0]].equity
        if (gamesOnErrorsOnly && order.size >= 2 && best - cands[order[1]].equity > gamesGap) return
        val picks = order.filter { best - cands[it].equity <= s.within }.take(maxOf(1, s.plays))
        if (s.games == 0) {
            for ((k, i) in picks.withIndex()) {
                mon.report("Plays at ${s.plies}-ply", k, picks.size)
                val p = PureTdNative.nativePostProbs(handle, states[i], s.plies, w)?.toList() ?: return
                cands[i] = Candidate(cands[i].move, playEquity(p, xs[i], ctx), p, Depth(depth.plies, depth.filter, s).code)
            }
            return
        }
        val (a, b) = away(ctx)
        val (eqs, played) = playGames(picks.map { states[it] }, a, b, ctx, s, mon) ?: return
        for ((k, i) in picks.withIndex()) {
            val c = cands[i]
            val eq = s.blend * c.equity + (1 - s.blend) * eqs[k].toFloat()
            cands[i] = c.copy(equity = eq, plies = Depth(depth.plies, depth.filter, s, played < s.games).code)
        }
    }

    /** Games from the after-states of the side on roll (id 0): on the GPU kit if lent, else on the CPU. */
    private fun playGames(
        states: List<IntArray>, a: Int, b: Int, ctx: CubeContext, s: GameSearch, mon: SearchMonitor,
    ): Pair<List<Double>, Int>? {
        val owner = ownerCode(ctx)
        val v = ctx.cube.value
        gpu?.let { g ->
            val firsts = if (s.tRoller) games.postFirsts(states, a, b, ctx.crawford, owner, v, gameThreads) else null
            val r = runCatching { g.posts(states, a, b, ctx.crawford, owner, v, s.games, s.turns, firsts, mon) }
            r.getOrNull()?.let { return it }
            if (mon.stop) return null
            onGpuFailure?.invoke(r.exceptionOrNull()?.toString() ?: "the GPU step failed")
        }
        return games.posts(states, a, b, ctx.crawford, owner, v, s.games, s.turns, gameThreads, mon, workerInit, s.tRoller)
    }

    override fun valuePlay(board: Board, ctx: CubeContext, move: Move, plies: Int): Candidate? = searching { mon ->
        val after = runCatching { board.applyMove(ctx.onRoll, move) }.getOrNull() ?: return null
        val d = depthOf(plies, ctx, board).plain
        mon.report("Play at ${d.plies}-ply", 0, 1)
        val p = PureTdNative.nativePostProbs(handle, state(after, ctx.onRoll, 1), d.plies.coerceIn(1, MAX_PLIES), weights(ctx))
            ?.toList() ?: return null
        Candidate(move, playEquity(p, cubeLife(after), ctx), p, d.code)
    }

    override fun chooseMove(board: Board, ctx: CubeContext, d1: Int, d2: Int, level: CpuLevel): Move {
        val ranked = rankMoves(board, ctx, d1, d2, levelDepth(level, ctx, cube = false).code, null).candidates
        if (ranked.isEmpty()) return Move.NONE
        val sd = NOISE[level] ?: return ranked[0].move
        return ranked.maxBy { it.equity + noise.nextGaussian() * sd }.move
    }

    /** The depth a computer level plays at (CpuLevel's descriptions). */
    private fun levelDepth(level: CpuLevel, ctx: CubeContext, cube: Boolean): Depth = when (level) {
        CpuLevel.WORLD_CLASS -> Depth(3, if (cube) MoveFilter.ALL else MoveFilter.NARROW)
        CpuLevel.SUPREMO -> Depth(3, if (cube) MoveFilter.ALL else MoveFilter.NORMAL)
        CpuLevel.GRANDMASTER -> Depth(3, if (cube) MoveFilter.ALL else MoveFilter.WIDE)
        CpuLevel.STRONG -> Depth(2)
        CpuLevel.MAXIMUM -> Depth(3)
        CpuLevel.NEW_BEST -> when {
            ctx.matchLength == 0 -> Depth(3)
            cube -> Depth(3, MoveFilter.WIDE, GameSearch.tRoller(48, cube = true))
            else -> Depth(4, MoveFilter.WIDE, GameSearch.tRoller(48, cube = false))
        }
        else -> Depth(1)
    }

    // ---- cube ------------------------------------------------------------------------------

    override fun cubeDecision(board: Board, ctx: CubeContext, plies: Int): CubeEval = searching { mon ->
        val depth = depthOf(plies, ctx, board)
        val pre = before(board, ctx)
        val v = ctx.cube.value
        val mine = view(ctx.cube, ctx.onRoll)
        val x = cubeLife(board)
        val n = depth.plies.coerceIn(1, MAX_PLIES)
        mon.report("Cube at $n-ply", 0, 1)
        // 1 ply never stops; a stopped deeper search falls back to it, marked incomplete.
        val one = invertProbs(PureTdNative.nativePostProbs(handle, pre, 1, null)?.toList() ?: error("PureTD evaluation failed"))
        val e = if (ctx.matchLength == 0) {
            val deep = if (n > 1) PureTdNative.nativePostProbs(handle, pre, n, null)?.let { invertProbs(it.toList()) } else one
            val p = deep ?: one
            cubeEval(
                moneyJanowski(p, x, mine, ctx.jacoby), 2 * moneyJanowski(p, x, CubeView.THEIRS, false), 1.0,
                ctx.cube.canBeTurnedBy(ctx.onRoll), p, depth.plain.copy(incomplete = deep == null).code, null,
            )
        } else {
            val (a, b) = away(ctx)
            val mc = MatchCube(met, one, a, b, ctx.crawford, x)
            val tree = if (n > 1) PureTdNative.nativeCubeTree(handle, pre, n - 1, weights(ctx)) else null
            val (nd, dt, dp) = tree?.let { MatchCubeSearch(met, it, n - 1, a, b, ctx.crawford).root(mine, v) }
                ?: mc.decision(mine, v)
            val p = tree?.let { MatchCubeSearch(met, it, n - 1, a, b, ctx.crawford).probs() } ?: one
            val available = mc.canDoubleNow(mine, v)
            val plain = cubeEval(mc.toEmg(nd, v), mc.toEmg(dt, v), mc.toEmg(dp, v), available, p,
                depth.plain.copy(incomplete = n > 1 && tree == null).code, null)
            val asked = depth.search?.takeIf { it.cube && available }
            asked?.takeIf { !mon.stop }?.let { cubeGames(pre, ctx, depth, it, plain, mon) }
                ?: if (asked != null && mon.stop) plain.copy(plies = depth.plain.copy(incomplete = true).code) else plain
        }
        if (!Depth.of(e.plies ?: 0).incomplete) synchronized(cubes) { cubes[Triple(board, ctx, plies)] = e }
        e
    }

    /** No double and double/take from games, with DP kept; null when the games are skipped or stopped. */
    private fun cubeGames(
        pre: IntArray, ctx: CubeContext, depth: Depth, s: GameSearch, plain: CubeEval, mon: SearchMonitor,
    ): CubeEval? {
        if (gamesOnErrorsOnly && abs(plain.noDouble - plain.doubleTake) > GameSearch.CUBE_CLEAR) return null
        val (a, b) = away(ctx)
        val owner = ownerCode(ctx)
        val v = ctx.cube.value
        val r = gpu?.let { g ->
            val firsts = if (s.tRoller) games.cubeFirsts(pre, a, b, ctx.crawford, owner, v, gameThreads) else null
            val res = runCatching { g.cube(pre, a, b, ctx.crawford, owner, v, s.games, s.turns, firsts, mon) }
            if (res.getOrNull() == null && !mon.stop)
                onGpuFailure?.invoke(res.exceptionOrNull()?.toString() ?: "the GPU step failed")
            res.getOrNull()
        } ?: if (mon.stop) null
        else games.cube(pre, a, b, ctx.crawford, owner, v, s.games, s.turns, gameThreads, mon, workerInit, s.tRoller)
        r ?: return null
        return cubeEval(r.nd, r.dt, plain.doublePass.toDouble(), true, plain.probs,
            Depth(depth.plies, depth.filter, s, r.played < s.games).code, r.spread.toFloat())
    }

    private fun cubeEval(
        nd: Double, dt: Double, dp: Double, available: Boolean, p: List<Float>, code: Int, spread: Float?,
    ): CubeEval {
        val after = minOf(dt, dp)
        val double = available && after > nd
        return CubeEval(
            noDouble = nd.toFloat(), doubleTake = dt.toFloat(), doublePass = dp.toFloat(),
            optimal = (if (double) after else nd).toFloat(), shouldDouble = double, shouldTake = dt <= dp,
            optional = available && abs(after - nd) < 1e-4, cubeAvailable = available, probs = p,
            engine = engineName, plies = code, spread = spread,
        )
    }

    override fun cubeDecisionAtLevel(board: Board, ctx: CubeContext, level: CpuLevel): CubeEval {
        val e = cubeDecision(board, ctx, levelDepth(level, ctx, cube = true).code)
        val sd = NOISE[level] ?: return e
        return cubeEval(e.noDouble + noise.nextGaussian() * sd, e.doubleTake + noise.nextGaussian() * sd,
            e.doublePass.toDouble(), e.cubeAvailable, e.probs, e.plies ?: 0, e.spread)
    }

    override fun cachedCube(board: Board, ctx: CubeContext, plies: Int): CubeEval? =
        synchronized(cubes) { cubes[Triple(board, ctx, plies)] }

    // ---- luck and ids ----------------------------------------------------------------------

    /** The best play's equity for the roll against the mean over all rolls (the opening has no doubles). */
    override fun luck(board: Board, ctx: CubeContext, d1: Int, d2: Int, firstRoll: Boolean): Float = searching {
        val tree = PureTdNative.nativeCubeTree(handle, before(board, ctx), 1, weights(ctx)) ?: return 0f
        val values = DoubleArray(21) { j ->
            val pts = tree[j].toInt()
            val o = 21 + 7 * j
            if (pts > 0) playEquity(listOf(1f, if (pts >= 2) 1f else 0f, if (pts >= 3) 1f else 0f, 0f, 0f), 0.68, ctx).toDouble()
            else playEquity(invertProbs(List(5) { tree[o + it] }), life(tree[o + 5], tree[o + 6]), ctx).toDouble()
        }
        val lo = minOf(d1, d2)
        val hi = maxOf(d1, d2)
        var mean = 0.0
        var actual = 0.0
        for (j in 0 until 21) {
            val double = GamesSearch.D1[j] == GamesSearch.D2[j]
            mean += values[j] * if (!firstRoll) GamesSearch.W21[j] else if (double) 0.0 else 2.0 / 30
            if (GamesSearch.D1[j] == lo && GamesSearch.D2[j] == hi) actual = values[j]
        }
        (actual - mean).toFloat()
    }

    override fun positionId(board: Board, onRoll: Int): String =
        PositionIds.toGnu(PositionSetup(board, onRoll, format = "GNU ID")).substringBefore(':')

    override fun matchId(ctx: CubeContext, d1: Int, d2: Int): String =
        PositionIds.toGnu(
            PositionSetup(
                Board.INITIAL, ctx.onRoll, if (d1 in 1..6 && d2 in 1..6) Dice(d1, d2) else null, ctx.cube, ctx.matchLength, ctx.score,
                ctx.crawford, ctx.jacoby, format = "GNU ID",
            ),
        ).substringAfter(':')

    companion object {
        /** Cube decisions kept for cachedCube. */
        private const val CACHED_CUBES = 256

        /** Equity noise of the 1-ply levels, from heavy to slight. */
        private val NOISE = mapOf(
            CpuLevel.BEGINNER to 0.16, CpuLevel.CASUAL to 0.08,
            CpuLevel.INTERMEDIATE to 0.04, CpuLevel.ADVANCED to 0.02,
        )
    }
}
