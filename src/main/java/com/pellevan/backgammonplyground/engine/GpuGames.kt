/*
 * Plays batches of backgammon games to estimate position equities and cube decisions, advancing
 * every unfinished game by one turn per native GPU step. posts and cube build Game records, each
 * seeded from a hash of the inputs, then split them into contiguous slices across the lanes. In
 * each Lane.run round, startGame handles cube actions, turn limits and dice on CPU workers; the
 * boards are packed for VkGamesNative.nativeStep; then finishStep reads back luck data and the
 * chosen move. Each game's result is a player-0 match winning chance minus its accumulated luck,
 * averaged and rescaled by equityGain.
 */
package com.pellevan.backgammonplyground.engine

import com.pellevan.backgammonplyground.core.CubeView
import com.pellevan.backgammonplyground.core.MatchCube
import com.pellevan.backgammonplyground.core.MatchEquityTable
import com.pellevan.backgammonplyground.core.SearchMonitor
import com.pellevan.backgammonplyground.core.invertProbs
import java.util.Locale
import java.util.SplittableRandom
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlin.math.min
import kotlin.math.sqrt

/**
 * GPU rollouts: many games advancing in lockstep, one turn of every game per GPU step.
 *
 * Each game owns an independent seeded stream ([SplittableRandom]), so a position's figures are
 * reproducible whatever the lane/worker split.
 *
 * Both worker pools are built once and kept resident across all calls.
 */
class GpuGames(ptdHandle: Long, private val vk: Long,
               private val threads: Int, private val lanes: Int = 2) {

    /** Throttle: scale the idle after each GPU step to a target duty cycle (0..100).
     *  At 50 each GPU step is followed by an idle as long as it ran (at most 200 ms). */
    companion object {
        @Volatile private var load = 100

        fun setLoad(percent: Int) { load = percent }
    }

    /** Live diagnostics: GPU step-call time and CPU turn-processing time,
     *  accumulated since the last [takeStats]. */
    @Volatile private var msStep = 0.0
    @Volatile private var msKotlin = 0.0
    @Volatile private var turns = 0L
    /**
     * Resets the counters after formatting them, so each call reports only the interval since the
     * previous one.
     */
    fun takeStats(): String = synchronized(this) {           // hold-time is recorded under the same lock
        val s = "GPU step %.0f ms, CPU %.0f ms, %d game turns".format(Locale.ROOT, msStep, msKotlin, turns)
        msStep = 0.0; msKotlin = 0.0; turns = 0
        s
    }

    /**
     * A zero handle makes construction fail with IllegalStateException.
     */
    private val pureTdHandle = PureTdNative.nativeShare(ptdHandle, 1)
        .also { check(it != 0L) { "PureTD handle for the GPU games failed" } }
    private val equityTable = MatchEquityTable()
    /**
     * Mutable per-game state. job names the input position (or the no-double/double-take copy in
     * cube), and phase counts the turns already played. result stays NaN until done is set.
     */
    private class Game(val gameIndex: Int, val job: Int, val board: IntArray,
                       var probs: List<Float>, var race: Float, var pips: Float,
                       var owner: Int, var cubeValue: Int, val rnd: SplittableRandom,
                       val first: Map<Int, GamesSearch.Ov>? = null,
                       val doubleFirst: Boolean = false) {
        var phase = 0; var luck = 0.0; var result = Double.NaN; var done = false
        // step scratch
        var player = 0; var myScore = 0; var oppScore = 0; var view = CubeView.CENTRED
        var roll = 0
    }
    /** A lane: its own pool of [threads] workers for the per-game CPU work
     *  (cube decisions, luck), around the GPU steps. */
    private inner class Lane(private val threads: Int) {
        private val mets = Array(threads) { MatchEquityTable() }
        /**
         * The one-megabyte stack size is passed explicitly to each worker thread.
         */
        private val pool = Executors.newFixedThreadPool(threads) { Thread(null, it, "gpu-games", 1L shl 20).apply { isDaemon = true } }
        fun shutdown() { pool.shutdownNow() }
        /**
         * Worker k handles indices k, k+m, k+2m and so on, and always uses mets[k], so no
         * MatchEquityTable is shared between threads. With n = 0, m is 1 and the loop body never
         * runs.
         */
        private fun parallel(n: Int, body: (Int, Int) -> Unit) {
            val m = minOf(threads, maxOf(1, n))
            pool.invokeAll(List(m) { k -> Callable { for (i in k until n step m) body(k, i) } }).forEach { it.get() }
        }
        /** Advance the games in [games] to their end.  True on success,
         *  false if stopped or the GPU step failed. */
        fun run(games: List<Game>, a: Int, b: Int, crawford: Boolean, turns: Int,
                weights: Array<FloatArray>, roll: (Game) -> Int, mon: SearchMonitor?): Boolean {
            // Each round starts with cube actions, the turn-limit check and dice, then packs
            // survivors for one GPU step, then applies the results; games that finish drop out of
            // active at either filter.
            var active = games
            while (active.isNotEmpty()) {
                if (mon?.stop == true) return false
                val k0 = System.nanoTime()
                parallel(active.size) { k, i -> startGame(active, a, b, crawford, turns, roll, k, i) }
                active = active.filter { !it.done }
                if (active.isEmpty()) break
                val n = active.size
                // Per game the step takes a 29-int board, a 10-float weight row and two dice; 29 *
                // i places game i's board at its own offset.
                val st = IntArray(29 * n); val wt = FloatArray(10 * n); val dice = IntArray(2 * n)
                for ((i, x) in active.withIndex()) {
                    x.board.copyInto(st, 29 * i)
                    // The weight row is chosen by the cube's power of two: cube 1 gives row 0,
                    // cube 4 gives row 2, and 128 or more is capped at row 7.
                    weights[x.cubeValue.countTrailingZeroBits().coerceAtMost(7)].copyInto(wt, 10 * i)
                    // roll is 0..35, so 14 becomes dice 3 and 3.
                    dice[2 * i] = x.roll / 6 + 1; dice[2 * i + 1] = x.roll % 6 + 1
                }
                val k1 = System.nanoTime()
                val out = VkGamesNative.nativeStep(vk, st, wt, dice, n) ?: return false
                val k2 = System.nanoTime()
                // The throttle applies to the GPU phase.
                val hold = GpuGames.load
                // Example: a 10 ms step at load 25 sleeps 10 * 75 / 25 = 30 ms; load 0 or 100
                // skips the sleep.
                if (hold in 1..99)
                    Thread.sleep((((k2 - k1) / 1e6 * (100 - hold) / hold)).toLong().coerceAtMost(200))
                parallel(n) { k, i -> finishStep(active, out, crawford, k, i) }
                active = active.filter { !it.done }
                val k3 = System.nanoTime()
                // Locks on the outer instance, the same lock takeStats uses, because several lanes
                // add to these counters at once.
                synchronized(this@GpuGames) { msStep += (k2 - k1) / 1e6; msKotlin += (k1 - k0 + (k3 - k2)) / 1e6; this@GpuGames.turns += n }
            }
            return true
        }
        /**
         * Converts the mover's match winning chance to player 0's side and subtracts the luck
         * player 0 has had so far.
         */
        private fun payoffStart(x: Game, mwc: Double) =
            (if (x.player == 0) mwc else 1 - mwc) - x.luck
        private fun payoffEnd(x: Game, mwc: Double) =
            (if (x.player == 0) mwc else 1 - mwc) - x.luck
        private fun startGame(games: List<Game>, a: Int, b: Int, crawford: Boolean, turns: Int,
                              roll: (Game) -> Int, k: Int, i: Int) {
                    val x = games[i]; val met = mets[k]
                    // Index 28 of the board holds the side to move.
                    x.player = x.board[28]
                    x.myScore = if (x.player == 0) a else b; x.oppScore = if (x.player == 0) b else a
                    x.view = if (x.owner == 0) CubeView.CENTRED else if (x.owner == x.player + 1) CubeView.MINE else CubeView.THEIRS
                    // m0 is true when the mover may double: not Crawford, cube not held by the
                    // opponent, and cube value below the mover's score a or b.
                    val m0 = !crawford && x.view != CubeView.THEIRS && x.cubeValue < x.myScore
                    // Once the turn limit is reached, the game is scored from the current
                    // estimates. If the mover can double, the score is the better of no-double and
                    // the cheaper of take and pass for the opponent.
                    if (x.phase >= turns) {
                        val mc = MatchCube(met, x.probs, x.myScore, x.oppScore, crawford, life(x.race, x.pips))
                        val d = if (!m0) payoffStart(x, mc.cubeful(x.view, x.cubeValue)) else {
                            val (nd, dt, dp) = mc.decision(x.view, x.cubeValue)
                            payoffStart(x, maxOf(nd, minOf(dt, dp)))
                        }
                        x.result = d; x.done = true; return
                    }
                    // Before the first turn only games built with doubleFirst may double; later
                    // turns always may.
                    if (m0 && (x.phase > 0 || x.doubleFirst)) {
                        val (nd, dt, dp) = MatchCube(met, x.probs, x.myScore, x.oppScore, crawford, life(x.race, x.pips))
                            .decision(x.view, x.cubeValue)
                        // Doubles only when both of the opponent's answers beat not doubling. If
                        // passing costs the opponent less, the game ends at the pre-double cube
                        // value; otherwise the cube doubles and passes to the opponent.
                        if (minOf(dt, dp) > nd) {
                            if (dp < dt) { x.result = payoffStart(x, met.after(x.myScore, x.oppScore, crawford, x.cubeValue, 0)); x.done = true; return }
                            x.cubeValue *= 2; x.owner = 2 - x.player
                        }
                    }
                    x.roll = roll(x)
        }
        private fun finishStep(games: List<Game>, out: FloatArray, crawford: Boolean, k: Int, i: Int) {
                    val x = games[i]; val met = mets[k]
                    // luck: the value after the rolled dice against the weighted mean
                    // over all 21 rolls, counted from player 0's side
                    val o = 205 * i
                    // The per-roll positions are seen from the opponent, so the cube view is
                    // mirrored and the scores are swapped below.
                    val mv = if (x.view == CubeView.MINE) CubeView.THEIRS
                             else if (x.view == CubeView.THEIRS) CubeView.MINE else x.view
                    // Sorting the dice matches the roll to one of the 21 distinct rolls, so 5-2
                    // and 2-5 both give d1 = 1 and d2 = 4.
                    val d1 = minOf(x.roll / 6, x.roll % 6); val d2 = maxOf(x.roll / 6, x.roll % 6)
                    var exv = 0.0; var got = 0.0
                    for (j in 0 until 21) {
                        val pts = out[o + j].toInt()
                        // vc is the mover's match winning chance after that roll: a direct win
                        // when the roll ends the game, otherwise one minus the opponent's cubeful
                        // value, or its best cube action if it can double.
                        val vc = if (pts > 0) met.after(x.myScore, x.oppScore, crawford, pts * x.cubeValue, 0) else {
                            val q = o + 21 + 7 * j
                            val mc = MatchCube(met, List(5) { out[q + it] },
                                               x.oppScore, x.myScore, crawford, life(out[q + 5], out[q + 6]))
                            1.0 - if (mc.canDoubleNow(mv, x.cubeValue)) mc.decision(mv, x.cubeValue).let { maxOf(it.first, minOf(it.second, it.third)) }
                                  else mc.cubeful(mv, x.cubeValue)
                        }
                        exv += GamesSearch.W21[j] * vc
                        if (GamesSearch.D1[j] == d1 + 1 && GamesSearch.D2[j] == d2 + 1) got = vc
                    }
                    // Adds actual minus expected for player 0, or expected minus actual when
                    // player 1 moved, so the luck sum stays on player 0's side.
                    x.luck += if (x.player == 0) got - exv else exv - got
                    // On the first turn, a supplied first-move map keyed by d1 * 6 + d2 replaces
                    // the GPU's move for that roll.
                    val mine = if (x.phase == 0) x.first?.get(d1 * 6 + d2) else null
                    if (mine != null) {
                        if (mine.pts > 0) { x.result = payoffEnd(x, met.after(x.myScore, x.oppScore, crawford, mine.pts * x.cubeValue, 0)); x.done = true; return }
                        x.probs = mine.q; x.race = mine.race; x.pips = mine.pips
                        mine.s.copyInto(x.board); x.phase++; return
                    }
                    val pts2 = out[o + 168].toInt()
                    if (pts2 > 0) { x.result = payoffEnd(x, met.after(x.myScore, x.oppScore, crawford, pts2 * x.cubeValue, 0)); x.done = true; return }
                    x.probs = invertProbs(List(5) { out[o + 169 + it] })
                    x.race = out[o + 174]; x.pips = out[o + 175]
                    for (s in 0 until 29) x.board[s] = out[o + 176 + s].toInt()
                    x.phase++
        }
    }
    /**
     * Each lane gets threads / lanes workers, at least one.
     */
    private val laneSet = Array(lanes) { Lane(maxOf(1, threads / lanes)) }
    private val lanePool = Executors.newFixedThreadPool(lanes) { r -> Thread(null, r, "gpu-lane", 1L shl 20).apply { isDaemon = true } }

    private fun shuffled(seed: Long): IntArray {
        // a seeded shuffle of the 36 rolls
        val r = SplittableRandom(seed); val p = IntArray(36) { it }
        // Standard Fisher-Yates shuffle, driven only by the seed, so the same seed always gives
        // the same order.
        for (i in 35 downTo 1) { val j = r.nextInt(i + 1); val t = p[i]; p[i] = p[j]; p[j] = t }
        return p
    }
    /**
     * A race returns 0.68; otherwise the value rises with pips and is clamped to 0.6..0.7, so 80
     * pips gives 0.55 + 0.1 = 0.65.
     */
    private fun life(race: Float, pips: Float) =
        if (race == 0f) 0.68 else (0.55 + 0.00125 * pips).coerceIn(0.6, 0.7)

    /** (isRace, totalPips/2), from the exact board. */
    private fun raceAndPips(s: IntArray): Pair<Float, Float> {
        // Checkers on points 24 and 25 count 25 pips each. Positive counts on point p count p + 1
        // pips, and negative counts count 24 - p.
        var w = 25 * s[24]; var b = 25 * s[25]; var hiW = -1; var loB = 24
        for (p in 0 until 24) when {
            s[p] > 0 -> { w += s[p] * (p + 1); if (p > hiW) hiW = p }
            s[p] < 0 -> { b += -s[p] * (24 - p); if (p < loB) loB = p }
        }
        // The position counts as a race only if no checker is on 24 or 25 and every positive point
        // lies below every negative point.
        return (if (s[24] == 0 && s[25] == 0 && hiW < loB) 1f else 0f) to (w + b) / 2f
    }

    /** Everything derived from the position, so repeated calls on it agree exactly. */
    private fun seed(states: List<IntArray>, a: Int, b: Int, crawford: Boolean, owner: Int, v: Int): Long {
        // Folds every board int and the match parameters into one 64-bit multiply-xor hash, so
        // identical inputs always yield identical dice.
        var h = -3750763034362895579L
        fun mix(x: Int) { h = (h xor x.toLong()) * 0x100000001B3L }
        for (s in states) for (x in s) mix(x)
        mix(a); mix(b); mix(if (crawford) 1 else 0); mix(owner); mix(v)
        // Masking keeps the seed non-negative.
        return h and 0xfffffffffffL
    }

    private fun equityGain(a: Int, b: Int, crawford: Boolean, mwc: Double, v: Int): Double {
        val eqWin = equityTable.after(a, b, crawford, v, 0)
        val eqLose = equityTable.after(a, b, crawford, 0, v)
        // Maps a match winning chance linearly so that eqWin gives 1 and eqLose gives -1. With
        // eqWin 0.7, eqLose 0.3 and mwc 0.6, the result is (1.2 - 1.0) / 0.4 = 0.5.
        return if (eqWin - eqLose < 1e-12) 0.0 else (2 * mwc - (eqWin + eqLose)) / (eqWin - eqLose)
    }

    private fun standardError(x: DoubleArray): Double {
        if (x.size < 2) return 0.0
        val mean = x.average(); var s = 0.0
        for (v in x) s += (v - mean) * (v - mean)
        // Sample standard deviation divided by the square root of the count, which is the standard
        // error of the mean; fewer than two values give 0.
        return sqrt(s / x.size / (x.size - 1))
    }

    /** A batch of positions advanced together: requests of the games still in flight
     *  concatenate into one GPU dispatch. */
    fun posts(states: List<IntArray>, a: Int, b: Int, crawford: Boolean, owner: Int, v: Int,
              games: Int, turns: Int, firsts: List<Map<Int, GamesSearch.Ov>>?,
              mon: SearchMonitor?): Pair<List<Double>, Int>? {
        // One base seed serves every game of this call; game g's own stream is derived from base
        // and g, so the same game index plays identically across calls.
        val base = seed(states, a, b, crawford, owner, v)
        val weights = gameWeights(equityTable, a, b, crawford)
        val all = ArrayList<Game>(states.size * games)
        for ((j, st) in states.withIndex()) {
            val p0 = PureTdNative.nativePostProbs(pureTdHandle, st, 1, null) ?: return null
            val (race, pips) = raceAndPips(st)
            val q0 = invertProbs(List(5) { p0[it] }) ?: return null
            for (g in 0 until games)
                all.add(Game(g, j, st.copyOf(), q0, race, pips, owner, v,
                             SplittableRandom(base * 1000003 + g), firsts?.get(j), true))
        }
        val roll = roller(base)
        // Games are split into contiguous slices of per, rounded up, one per lane; the min clamps
        // keep trailing slices in range, even when empty.
        val per = (all.size + lanes - 1) / lanes
        val ok = lanePool.invokeAll(List(lanes) { l ->
            Callable { laneSet[l].run(all.subList(min(all.size, l * per), min(all.size, (l + 1) * per)),
                                      a, b, crawford, turns, weights, roll, mon) }
        }).all { it.get() }
        if (!ok) return null
        // Averages each position's game results by job and returns them with the games count.
        val probs = List(states.size) { j -> all.filter { it.job == j }.map { it.result }.average() }
        return probs.map { equityGain(a, b, crawford, it, v) } to games
    }

    /** Cube decision by games: each game is played once with the cube as it is and once
     *  doubled and taken, over the same dice. */
    fun cube(s: IntArray, a: Int, b: Int, crawford: Boolean, owner: Int, v: Int, games: Int,
             turns: Int, firsts: List<Map<Int, GamesSearch.Ov>>?,
             mon: SearchMonitor?): GamesSearch.CubeGames? {
        val base = seed(listOf(s), a, b, crawford, owner, v)
        val weights = gameWeights(equityTable, a, b, crawford)
        val p0 = PureTdNative.nativePostProbs(pureTdHandle, s, 1, null) ?: return null
        val (race, pips) = raceAndPips(s)
        val q0 = invertProbs(List(5) { p0[it] }) ?: return null
        val all = ArrayList<Game>(2 * games)
        for (g in 0 until games) {
            all.add(Game(g, 0, s.copyOf(), q0, race, pips, owner, v, SplittableRandom(base * 1000003 + g), firsts?.get(0)))
            // Each game index is added twice with identical streams: as the cube stands, then at
            // owner 2 and value 2v. Because both draw the same rolls turn by turn, their
            // difference has low variance.
            all.add(Game(g, 1, s.copyOf(), q0, race, pips, 2, 2 * v, SplittableRandom(base * 1000003 + g), firsts?.get(1)))
        }
        val roll = roller(base)
        // Slices are counted in pairs, so a no-double game and its doubled twin always run in the
        // same lane.
        val per = (games + lanes - 1) / lanes
        val ok = lanePool.invokeAll(List(lanes) { l ->
            Callable { laneSet[l].run(all.subList(min(2 * games, l * per * 2), min(2 * games, (l + 1) * per * 2)),
                                      a, b, crawford, turns, weights, roll, mon) }
        }).all { it.get() }
        if (!ok) return null
        val nd = DoubleArray(games) { all[2 * it].result }
        val dr = DoubleArray(games) { all[2 * it + 1].result }
        // half is half the spread between winning and losing v points, so dividing the standard
        // error of the differences by it converts that error into equityGain units.
        val half = (equityTable.after(a, b, crawford, v, 0) - equityTable.after(a, b, crawford, 0, v)) / 2
        val diff = DoubleArray(games) { nd[it] - dr[it] }
        return GamesSearch.CubeGames(equityGain(a, b, crawford, nd.average(), v),
                                     equityGain(a, b, crawford, dr.average(), v),
                                     if (half > 1e-12) standardError(diff) / half else 0.0,
                                     games, games)
    }

    /** Die source per turn: the first turn takes a shuffled roll by game index, the second
     *  another shuffle indexed from the game index, and every later turn draws on the game's
     *  own seeded stream. */
    private fun roller(seed: Long): (Game) -> Int {
        // Both tables are fixed per seed and only read afterwards, so all lanes can share the
        // lambda.
        val opening = shuffled(seed * 31 + 1)
        val paired = shuffled(seed * 31 + 2)
        return { x -> when (x.phase) {
            // Each block of 36 consecutive game indices covers all 36 opening rolls exactly once.
            0    -> opening[x.gameIndex % 36]
            // Because 5 and 36 share no factor, the 36 games in a block get 36 distinct second
            // rolls, and the block number shifts the pairing. For example, game 37 reads
            // paired[6].
            1    -> paired[(x.gameIndex / 36 + 5 * (x.gameIndex % 36)) % 36]
            else -> x.rnd.nextInt(36)
        } }
    }

    /**
     * Shuts down the lane threads first, then releases the GPU and network handles.
     */
    fun close() { lanePool.shutdownNow(); laneSet.forEach { it.shutdown() }; VkGamesNative.nativeClose(vk); PureTdNative.nativeClose(pureTdHandle) }
}
