/*
 * Builds eight rows of equity swings from a match equity table, one row for each cube value from 1
 * to 128, each seen from both players' sides.
 *
 * Estimates backgammon cube and move equities by playing out many truncated games with a native
 * evaluator, in parallel. cube and posts build a Setup seeded from a hash of the positions and
 * match state, then hand game indices to play, whose workers pull them from a shared counter and
 * run every job of a game through Setup.game. Worker k always uses its own native handle
 * handles[k] and table mets[k], so ensure must size those arrays and the pool before any search.
 * Optionally firstMoves picks each first roll's move by cube-aware lookahead, and games reuse
 * those choices at turn 0. emg turns averaged match winning chances into equity.
 */
package com.pellevan.backgammonplyground.engine

import com.pellevan.backgammonplyground.core.CubeView
import com.pellevan.backgammonplyground.core.MatchCube
import com.pellevan.backgammonplyground.core.MatchEquityTable
import com.pellevan.backgammonplyground.core.SearchMonitor
import com.pellevan.backgammonplyground.core.invertProbs
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Match-equity weights per cube value: entry `g` is for cube value `2^g` and
 * holds the five equity swings seen from (a, b), followed by those from (b, a).
 */
fun gameWeights(met: MatchEquityTable, a: Int, b: Int, crawford: Boolean): Array<FloatArray> =
    Array(8) { g ->
        val s = 1 shl g

        // Swings of a single win, gammon over single, backgammon over gammon,
        // then gammon loss over single loss and backgammon loss over gammon loss.
        fun side(me: Int, opp: Int): List<Float> {
            fun after(won: Int, lost: Int): Double = met.after(me, opp, crawford, won, lost)

            // Single, gammon and backgammon results at cube s are s, 2s and 3s points. With g = 2,
            // s is 4, so these are 4, 8 and 12 points.
            val l1 = after(0, s)
            val lg = after(0, 2 * s)
            val lb = after(0, 3 * s)
            val w1 = after(s, 0)
            val wg = after(2 * s, 0)
            val wb = after(3 * s, 0)
            return listOf(w1 - l1, wg - w1, wb - wg, lg - l1, lb - lg).map { it.toFloat() }
        }

        (side(a, b) + side(b, a)).toFloatArray()
    }

/**
 * handle is the evaluator every worker handle is shared from; handles, mets and the pool only
 * grow, and pool threads read them by worker index, which must stay below poolSize.
 */
class GamesSearch(private val handle: Long) {

    private var handles = LongArray(0)
    private var mets    = arrayOf<MatchEquityTable>()
    private var pool: ExecutorService? = null
    private var poolSize = 0

    /**
     * Grows the worker handles and tables to n, keeping the existing ones, and replaces the pool
     * with a larger one when needed; a smaller n changes nothing. A failed share (0) throws before
     * handles is reassigned, leaving the arrays as they were.
     */
    private fun ensure(n: Int) {
        if (handles.size < n) {
            val old = handles.size
            val ls = LongArray(n)
            for (i in 0 until n) {
                ls[i] = if (i < old) handles[i] else {
                    PureTdNative.nativeShare(handle, 1).takeIf { it != 0L }
                        ?: throw IllegalStateException("PureTD worker failed")
                }
            }
            handles = ls
            mets = Array(n) { i -> if (i < old) mets[i] else MatchEquityTable() }
        }
        if (poolSize < n) {
            pool?.shutdown()
            // Daemon threads, so idle workers do not keep the JVM alive, each asking for a 1 MiB
            // stack (1 shl 20 bytes).
            pool = Executors.newFixedThreadPool(n) { r ->
                Thread(null, r, "games", 1L shl 20).apply { isDaemon = true }
            }
            poolSize = n
        }
    }

    // Plays out the games on the pool; a game where any job returned NaN (stopped) is dropped.
    private fun play(jobs: Int, games: Int, threads: Int, mon: SearchMonitor?,
                     workerInit: (() -> Unit)?,
                     one: (k: Int, job: Int, g: Int) -> Double): Array<DoubleArray> {
        // res[job][g] holds a playout value; ok[g] marks games whose every job finished.
        val res = Array(jobs) { DoubleArray(games) }
        val ok  = BooleanArray(games)
        val next = AtomicInteger(0)
        val done = AtomicInteger(0)
        // Never more workers than games, matching the size cube and posts pass to ensure, so k
        // stays below the pool size.
        val n = threads.coerceIn(1, games)
        mon?.report(WHAT, 0, games)
        fun worker(k: Int) {
            workerInit?.invoke()
            while (true) {
                val g = next.getAndIncrement()
                // After a stop every worker leaves at its next game; a game cut midway is never
                // marked ok.
                if (g >= games || mon?.stop == true) return
                var good = true
                for (job in 0 until jobs) {
                    val v = one(k, job, g)
                    // The rest of this game's jobs are skipped and the game is dropped as a whole,
                    // so every kept game has all its jobs.
                    if (v.isNaN()) { good = false; break }
                    res[job][g] = v
                }
                if (good) { ok[g] = true; mon?.report(WHAT, done.incrementAndGet(), games) }
            }
        }
        // get() rethrows any exception a worker raised, such as a failed native call.
        requireNotNull(pool).invokeAll((0 until n).map { k -> Callable { worker(k) } }).forEach { it.get() }

        val kept = (0 until games).filter { ok[it] }
        // Kept games are compacted in index order, so column i is the same game in every job; cube
        // relies on this to pair r[0][i] with r[1][i].
        return Array(jobs) { job -> DoubleArray(kept.size) { i -> res[job][kept[i]] } }
    }

    /**
     * Points 0..23 hold signed counts, positive ones worth i + 1 pips and negative ones 24 - i,
     * with s[24] and s[25] as bar counts worth 25 each. The race flag is 1 only when both bars are
     * empty and every positive point lies below every negative one; the second value is the mean
     * pip count. Example: 15 on index 5 and -15 on index 18 give 90 and 90, race 1, pips 90.
     */
    private fun raceAndPips(s: IntArray): Pair<Float, Float> {
        var white = 25 * s[24]; var black = 25 * s[25]
        var hiw = -1; var lob = 24
        for (i in 0 until 24) {
            val c = s[i]
            if (c > 0) { white += c * (i + 1); if (i > hiw) hiw = i }
            else if (c < 0) { black += (-c) * (24 - i); if (i < lob) lob = i }
        }
        return Pair(if (s[24] == 0 && s[25] == 0 && hiw < lob) 1f else 0f, (white + black) / 2f)
    }

    /**
     * Uses handles[0] on the calling thread, before any playout starts, and passes the first five
     * outputs through invertProbs.
     */
    private fun onRollProbs(s: IntArray): List<Float> {
        val r = PureTdNative.nativePostProbs(handles[0], s, 1, null)
            ?: throw IllegalStateException("PureTD evaluation failed")
        return invertProbs(List(5) { r[it] })
    }

    // FNV-1a hash of the positions and match state, cut to 44 bits.
    private fun seed(states: List<IntArray>, a: Int, b: Int, crawford: Boolean, owner: Int, v: Int): Long {
        // Starting value of the hash; mix folds in one whole Int per step rather than one byte.
        var h = -3750763034362895579L
        states.forEach { s -> s.forEach { h = mix(h, it) } }
        h = mix(h, a)
        h = mix(h, b)
        h = mix(h, if (crawford) 1 else 0)
        h = mix(h, owner)
        h = mix(h, v)
        // Equal inputs always give the same seed, so repeating a search replays the same dice.
        return h and 0xfffffffffffL
    }

    // Match winning chance scaled to an equity between losing and winning v points.
    private fun emg(a: Int, b: Int, crawford: Boolean, mwc: Double, v: Int): Double {
        val win = mets[0].after(a, b, crawford, v, 0)
        val lose = mets[0].after(a, b, crawford, 0, v)
        // Example: win 0.70 and lose 0.30 map mwc 0.70 to 1, 0.30 to -1 and 0.50 to 0; a gap of
        // zero or less gives 0 instead of dividing.
        return if (win - lose < 1e-12) 0.0 else (2 * mwc - (win + lose)) / (win - lose)
    }

    // Standard error of the mean.
    private fun se(x: DoubleArray): Double {
        // Fewer than two samples give no spread. Example: [0, 2] has mean 1 and squares summing to
        // 2, so sqrt(2 / 2 / 1) = 1.
        if (x.size < 2) return 0.0
        val m = x.average()
        return sqrt(x.sumOf { (it - m) * (it - m) } / x.size / (x.size - 1))
    }

    /**
     * nd and dt are the emg equities of the no-double and double-take playouts, spread the
     * standard error of their per-game difference in the same units, played the kept games and
     * games the number asked for.
     */
    class CubeGames(val nd: Double, val dt: Double, val spread: Double,
                    val played: Int, val games: Int)

    /**
     * Job 0 keeps owner and v; job 1 gives the cube at 2v to owner 2, the side whose turn index is
     * 1. Both jobs of a game share its dice, so the paired difference has little noise, and
     * doubleFirst is false, so no cube action comes before the first roll. Returns null when fewer
     * than min(MIN_GAMES, games) games were kept, as after an early stop.
     */
    fun cube(s: IntArray, a: Int, b: Int, crawford: Boolean, owner: Int, v: Int,
             games: Int, turns: Int, threads: Int, mon: SearchMonitor?,
             workerInit: (() -> Unit)?, d: Boolean = false): CubeGames? {
        ensure(threads.coerceIn(1, games))
        val set = Setup(a, b, crawford, turns, seed(listOf(s), a, b, crawford, owner, v), mon)
        val q = onRollProbs(s)
        val (race, pips) = raceAndPips(s)
        val firsts = if (d) cubeFirsts(s, a, b, crawford, owner, v, threads) else null
        val r = play(2, games, threads, mon, workerInit) { k, job, g ->
            if (job == 0) set.game(k, g, s, q, race, pips, owner, v, false, firsts?.get(0))
            else set.game(k, g, s, q, race, pips, 2, 2 * v, false, firsts?.get(1))
        }
        val n = r[0].size
        if (n < minOf(MIN_GAMES, games)) return null
        /**
         * Half the gap between winning and losing v points, the divisor emg uses, so se(diff) /
         * scale is the spread in emg units.
         */
        val scale = (mets[0].after(a, b, crawford, v, 0) - mets[0].after(a, b, crawford, 0, v)) / 2
        val diff = DoubleArray(n) { r[0][it] - r[1][it] }
        return CubeGames(emg(a, b, crawford, r[0].average(), v),
                         emg(a, b, crawford, r[1].average(), v),
                         if (scale > 1e-12) se(diff) / scale else 0.0, n, games)
    }

    /**
     * Each state is one job with the same dice per game; doubleFirst is true, so the side on roll
     * in a state may double before its first roll. Returns each state's emg equity and the kept
     * game count, or null when too few were kept.
     */
    fun posts(states: List<IntArray>, a: Int, b: Int, crawford: Boolean, owner: Int, v: Int,
              games: Int, turns: Int, threads: Int, mon: SearchMonitor?,
              workerInit: (() -> Unit)?, d: Boolean = false): Pair<List<Double>, Int>? {
        ensure(threads.coerceIn(1, games))
        val set = Setup(a, b, crawford, turns, seed(states, a, b, crawford, owner, v), mon)
        val qs = states.map { onRollProbs(it) }
        val rp = states.map { raceAndPips(it) }
        val firsts = if (d) postFirsts(states, a, b, crawford, owner, v, threads) else null
        val r = play(states.size, games, threads, mon, workerInit) { k, job, g ->
            set.game(k, g, states[job], qs[job], rp[job].first, rp[job].second,
                     owner, v, true, firsts?.get(job))
        }
        val n = r[0].size
        if (n < minOf(MIN_GAMES, games)) return null
        return Pair(r.map { emg(a, b, crawford, it.average(), v) }, n)
    }

    fun cubeFirsts(s: IntArray, a: Int, b: Int, crawford: Boolean, owner: Int, v: Int,
                   threads: Int): List<Map<Int, Ov>> {
        ensure(threads.coerceAtLeast(1))
        return firstMoves(s, a, b, crawford, owner, v, gameWeights(mets[0], a, b, crawford),
                          jobs = 2, threads)
    }

    fun postFirsts(states: List<IntArray>, a: Int, b: Int, crawford: Boolean, owner: Int,
                   v: Int, threads: Int): List<Map<Int, Ov>> {
        ensure(threads.coerceAtLeast(1))
        val w = gameWeights(mets[0], a, b, crawford)
        // Each weight row swaps its first and second five entries, and a, b and owner codes 1 and
        // 2 are swapped too, because firstMoves scores from the side to move, which in a post-move
        // state is the opponent.
        val wOpp = Array(8) { i -> w[i].copyOfRange(5, 10) + w[i].copyOfRange(0, 5) }
        val ownerOpp = when (owner) { 1 -> 2; 2 -> 1; else -> 0 }
        return states.map { st ->
            firstMoves(st, b, a, crawford, ownerOpp, v, wOpp, 1, threads)[0]
        }
    }

    /**
     * For each of the 21 distinct rolls, picks the move the native cube tree rates best under each
     * job's cube, v for job 0 and 2v for job 1. Rolls with at most one legal move, or whose best
     * weighted score leads the second by more than D_GATE scaled units, get no entry and are
     * played by nativePlay. Keys are lo * 6 + hi with lo no larger than hi, the key Setup.game
     * looks up.
     */
    fun firstMoves(s: IntArray, a: Int, b: Int, crawford: Boolean,
                   owner: Int, v: Int, weights: Array<FloatArray>, jobs: Int,
                   threads: Int): List<Map<Int, Ov>> {
        class Cand(
            val job: Int, val roll: Int, val st: IntArray,
            val post: List<Float>, val pts: Int,
        )

        ensure(threads.coerceAtLeast(1))
        val met0 = mets[0]
        val legals = arrayOfNulls<IntArray>(21)
        val probs = arrayOfNulls<FloatArray>(21)
        for (j in 0 until 21) {
            // Each legal state is 29 ints.
            val legal = PureTdNative.nativeLegalStates(s, D1[j], D2[j]) ?: continue
            if (legal.size / 29 < 2) continue
            val cnt = legal.size / 29
            // The side on roll in every after-state becomes the other side, 1 - s[28].
            for (k in 0 until cnt) legal[29 * k + 28] = 1 - s[28]
            legals[j] = legal
            probs[j] = PureTdNative.nativePostProbs(handles[0], legal, 1, null)
                ?: throw IllegalStateException("PureTD evaluation failed")
        }

        val cands = ArrayList<Cand>()
        // One group per roll and job; the best candidate of each group is kept.
        val groups = ArrayList<List<Cand>>()
        for (job in 0 until jobs) {
            val vv = if (job == 0) v else 2 * v
            // Row index is the log2 of a power-of-two cube, capped at 7: v 1 uses row 0, v 4 row
            // 2.
            val w = weights[min(vv.countTrailingZeroBits(), 7)]
            val scale = (met0.after(a, b, crawford, vv, 0) - met0.after(a, b, crawford, 0, vv)) / 2
            for (j in 0 until 21) {
                val legal = legals[j] ?: continue
                val pr = probs[j]!!
                val n = legal.size / 29
                // A state with 15 at index 26 ends the game; its group holds only that candidate,
                // which skips the tree stage.
                val fin = (0 until n).firstOrNull { legal[29 * it + 26] == 15 }
                val roll = (D1[j] - 1) * 6 + (D2[j] - 1)
                if (fin != null) {
                    val x = stateAt(legal, fin)
                    // Points won: single, gammon or backgammon.
                    val pts = if (x[27] > 0) 1 else if (x[25] <= 0)
                        if ((0 until 6).any { x[it] < 0 }) 3 else 2 else 3
                    groups += listOf(Cand(job, roll, x, List(5) { 0f }, pts))
                    continue
                }
                // Dot product of the job's first five weights with the move's five probabilities.
                val score = DoubleArray(n) { i ->
                    var d = 0.0; for (it in 0 until 5) d += w[it].toDouble() * pr[5*i+it]; d
                }
                // order has at least two entries here, since rolls with one move were skipped.
                val order = (0 until n).sortedByDescending { score[it] }
                // Skip rolls where the best move is clearly ahead of the second.
                if (scale > 1e-12 && (score[order[0]] - score[order[1]]) / scale > D_GATE)
                    // Example: scale 0.2 and a gap of 0.005 give 0.025, above D_GATE, so the roll
                    // is left out.
                    continue
                val g = order.take(5).map { k ->
                    Cand(job, roll, stateAt(legal, k),
                         List(5) { i -> pr[5*k+i] }, 0)
                }
                cands += g; groups += g
            }
        }

        // Identical after-states share one row keyed by their contents, so each tree is built
        // once, with the weight row of the job that added the row first.
        val rowOf = HashMap<String, Int>()
        val rowSt = ArrayList<IntArray>()
        val rowJob = ArrayList<Int>()
        val index = HashMap<Cand, Int>()
        for (c in cands) {
            val key = c.st.joinToString(",")
            index[c] = rowOf.getOrPut(key) {
                rowSt += c.st; rowJob += c.job
                rowSt.size - 1
            }
        }
        val trees = arrayOfNulls<FloatArray>(rowSt.size)
        val vals = java.util.concurrent.ConcurrentHashMap<Cand, Double>()
        val root = when (owner) { 0 -> CubeView.CENTRED; 1 -> CubeView.MINE; else -> CubeView.THEIRS }

        // Match winning chance of candidate c for the side that moved. A finishing move wins pts
        // times the cube. Otherwise branchValue averages the opponent's 21 replies; when the
        // opponent may double first, the result is the lower of that and the better of taking
        // (cube 2vv, ours) and passing (losing vv).
        fun moveValue(c: Cand, mt: MatchEquityTable): Double {
            val vv = if (c.job == 0) v else 2 * v
            if (c.pts > 0) return mt.after(a, b, crawford, c.pts * vv, 0)
            val out = trees[index[c]!!]!!
            val mview = if (c.job == 0) root else CubeView.THEIRS
            val nd = branchValue(out, mt, a, b, crawford, mview, vv)
            // The opponent may double only outside Crawford, when not facing a cube we own, and
            // when vv is below b.
            val oppMay = !crawford && flip(mview) != CubeView.THEIRS && vv < b
            return if (!oppMay) nd
                   else minOf(nd, maxOf(branchValue(out, mt, a, b, crawford, CubeView.MINE, 2 * vv),
                                        mt.after(a, b, crawford, 0, vv)))
        }

        // Worker t builds trees with handles[t]; n is at most the size given to ensure, so t stays
        // in range.
        val n = threads.coerceIn(1, maxOf(1, rowSt.size))
        val nextRow = AtomicInteger(0)
        requireNotNull(pool).invokeAll((0 until n).map { t ->
            Callable {
                while (true) {
                    val i = nextRow.getAndIncrement()
                    if (i >= rowSt.size) return@Callable
                    val vv = if (rowJob[i] == 0) v else 2 * v
                    val l = handles[t]
                    val fs = PureTdNative.nativeCubeTree(l, rowSt[i], 1,
                                      weights[min(vv.countTrailingZeroBits(), 7)])
                        ?: throw IllegalStateException("PureTD tree failed")
                    trees[i] = fs
                }
            }
        }).forEach { it.get() }
        // This pass starts only once every tree exists, since moveValue may read any row's tree;
        // worker k uses its own table mets[k].
        val nextC = AtomicInteger(0)
        requireNotNull(pool).invokeAll((0 until n).map { k ->
            Callable {
                while (true) {
                    val i = nextC.getAndIncrement()
                    if (i >= cands.size) return@Callable
                    vals[cands[i]] = moveValue(cands[i], mets[k])
                }
            }
        }).forEach { it.get() }

        val res = MutableList(jobs) { HashMap<Int, Ov>() }
        for (g in groups) {
            // A one-member group is a finishing move with no entry in vals, so it is taken
            // directly.
            val best = if (g.size == 1) g[0] else g.maxByOrNull { vals[it]!! }!!
            val q: List<Float> = if (best.pts > 0) List(5) { 0f }
                                 else invertProbs(best.post)
            val (race, pips) = raceAndPips(best.st)
            res[best.job][best.roll] = Ov(best.st, q, race, pips, best.pts)
        }
        return res
    }

    private fun mix(h: Long, x: Int): Long = (h xor x.toLong()) * 1099511628211L

    /**
     * Value passed to MatchCube: 0.68 in a race, else 0.55 + 0.00125 per pip kept within 0.6..0.7;
     * pips 100 give 0.675, pips 40 give 0.6.
     */
    private fun lifeOf(race: Float, pips: Float): Double =
        if (race == 0f) 0.68 else (0.55 + 0.00125 * pips).coerceIn(0.6, 0.7)

    // Result from the first player's side, corrected by the luck collected so far.
    private fun ours(p: Int, luck: Double, mwc: Double) =
        (if (p == 0) mwc else 1 - mwc) - luck

    /**
     * Expected match winning chance for the side that just moved over the other side's 21 replies,
     * weighted by W21. out[j] above 0 means reply j ends the game, losing that many points times
     * cv; otherwise the 7 floats at 21 + 7j give five probabilities, race flag and pips with us
     * back on roll.
     */
    private fun branchValue(out: FloatArray, mt: MatchEquityTable, a: Int, b: Int,
                            crawford: Boolean, view: CubeView, cv: Int): Double {
        var sum = 0.0
        for (j in 0 until 21) {
            val pts = out[j].toInt()
            val after = if (pts > 0) mt.after(a, b, crawford, 0, pts * cv)
            else {
                val o = 21 + 7 * j
                val mc = MatchCube(mt, List(5) { out[o + it] }, a, b, crawford,
                                   lifeOf(out[o + 5], out[o + 6]))
                val mayDouble = !crawford && view != CubeView.THEIRS && cv < a
                // We double or not as suits us; the opponent takes or passes to our least benefit.
                if (mayDouble) mc.decision(view, cv).let { (nd, dt, dp) -> maxOf(nd, minOf(dt, dp)) }
                else mc.cubeful(view, cv)
            }
            sum += W21[j] * after
        }
        return sum
    }

    private fun stateAt(legal: IntArray, k: Int) = legal.copyOfRange(29 * k, 29 * k + 29)

    private fun flip(o: CubeView) = when (o) {
        CubeView.MINE -> CubeView.THEIRS; CubeView.THEIRS -> CubeView.MINE; else -> o
    }

    /**
     * Chosen first move for one roll: after-state, probabilities from the next mover's side, race
     * flag, pips, and points won if the move ends the game, else 0.
     */
    class Ov(val s: IntArray, val q: List<Float>, val race: Float, val pips: Float, val pts: Int)

    /**
     * Settings all games read but never change; both roll permutations come from the seed, so
     * equal inputs replay equal dice.
     */
    private inner class Setup(val a: Int, val b: Int,
                              val crawford: Boolean, val turns: Int,
                              val seed: Long, val mon: SearchMonitor?) {
        val perm1 = shuffled(seed * 31 + 1)
        val perm2 = shuffled(seed * 31 + 2)
        val weights = gameWeights(mets[0], a, b, crawford)

        private fun shuffled(seed: Long): IntArray {
            val r = java.util.SplittableRandom(seed)
            val p = IntArray(36) { it }
            // Fisher-Yates shuffle of 0..35.
            for (i in 35 downTo 1) { val j = r.nextInt(i + 1); val t = p[i]; p[i] = p[j]; p[j] = t }
            return p
        }

        // The first two rolls are spread evenly over the games; later rolls are random.
        private fun roll(g: Int, t: Int, rnd: java.util.SplittableRandom): Int = when (t) {
            0 -> perm1[g % 36]
            // Game 36m + i gets first roll perm1[i] and second roll perm2[(m + 5i) % 36]; 5 and 36
            // are coprime, so 1296 games cover every pair of first two rolls once. Example: g 37
            // gets perm1[1] and perm2[6].
            1 -> perm2[((g / 36) + 5 * (g % 36)) % 36]
            else -> rnd.nextInt(36)
        }

        /**
         * Plays at most turns moves with worker k's handle and table and returns player 0's match
         * winning chance less the luck so far, or NaN if stopped. q, race and pips describe s from
         * the side on roll.
         */
        fun game(k: Int, g: Int, start: IntArray, q0: List<Float>, race0: Float,
                 pips0: Float, owner0: Int, v0: Int, doubleFirst: Boolean,
                 first: Map<Int, Ov>? = null): Double {
            val h = handles[k]
            val met = mets[k]
            // Depends only on seed and g, so every job of game g draws the same roll at each turn.
            val rnd = java.util.SplittableRandom(seed * 1000003 + g)
            // The game's own copy; a chosen first move is written into it, leaving start unchanged
            // for other jobs and games.
            val s = start.copyOf()
            val out = FloatArray(7)
            var q = q0; var race = race0; var pips = pips0
            var owner = owner0; var v = v0; var t = 0; var luck = 0.0

            while (true) {
                if (mon?.stop == true) return Double.NaN
                val p = s[28]
                val me = if (p == 0) a else b
                val opp = if (p == 0) b else a
                // Owner p + 1 means the side on roll owns the cube.
                val view = when { owner == 0 -> CubeView.CENTRED; owner == p + 1 -> CubeView.MINE; else -> CubeView.THEIRS }
                val mayDouble = !crawford && view != CubeView.THEIRS && v < me

                // At the turn limit the position is scored by MatchCube instead of played on.
                if (t >= turns) {
                    val mc = MatchCube(met, q, me, opp, crawford, lifeOf(race, pips))
                    return ours(p, luck, if (!mayDouble) mc.cubeful(view, v)
                                         else mc.decision(view, v).let { (nd, dt, dp) -> maxOf(nd, minOf(dt, dp)) })
                }

                // At turn 0 a double is tried only when doubleFirst is set.
                if (mayDouble && (t > 0 || doubleFirst)) {
                    val (nd, dt, dp) = MatchCube(met, q, me, opp, crawford,
                                                 lifeOf(race, pips)).decision(view, v)
                    // Doubling pays when the opponent's better reply beats no double; dp < dt
                    // means a pass, winning v. Otherwise the opponent takes: the cube doubles and
                    // goes to owner 2 when p is 0, owner 1 when p is 1.
                    if (minOf(dt, dp) > nd) {
                        if (dp < dt) return ours(p, luck, met.after(me, opp, crawford, v, 0))
                        v *= 2; owner = 2 - p
                    }
                }

                val r = roll(g, t, rnd)
                val w = weights[min(v.countTrailingZeroBits(), 7)]
                val tree = PureTdNative.nativeCubeTree(h, s, 1, w)
                    ?: throw IllegalStateException("PureTD tree failed")
                val oview = flip(view)
                // r is 0..35; lo and hi give its D1/D2 entry with the smaller die first, e.g. r 13
                // (dice 3 and 2) matches D1 2, D2 3.
                val lo = min(r / 6, r % 6); val hi = max(r / 6, r % 6)
                // Luck of the roll: its value against the mean over all 21 rolls.
                var mean = 0.0; var actual = 0.0
                for (i in 0 until 21) {
                    val pts = tree[i].toInt()
                    // The mover's match winning chance: a finishing roll wins pts * v, else one
                    // minus the opponent's value after its own cube action.
                    val after = if (pts > 0) met.after(me, opp, crawford, pts * v, 0)
                    else {
                        val o = 21 + 7 * i
                        val mc = MatchCube(met, List(5) { tree[o + it] }, opp, me,
                                           crawford, lifeOf(tree[o + 5], tree[o + 6]))
                        1.0 - if (mc.canDoubleNow(oview, v)) {
                            mc.decision(oview, v).let { (nd, dt, dp) -> maxOf(nd, minOf(dt, dp)) }
                        } else mc.cubeful(oview, v)
                    }
                    mean += W21[i] * after
                    if (D1[i] == lo + 1 && D2[i] == hi + 1) actual = after
                }
                // Luck is taken from player 0's side; it averages to zero over the 36 rolls, so
                // subtracting it in ours lowers the spread between games.
                luck += if (p == 0) actual - mean else mean - actual

                // A precomputed move replaces nativePlay only at turn 0 and only for rolls
                // firstMoves kept.
                val ov = if (t == 0) first?.get(lo * 6 + hi) else null
                if (ov != null) {
                    if (ov.pts > 0) return ours(p, luck, met.after(me, opp, crawford, ov.pts * v, 0))
                    ov.s.copyInto(s); q = ov.q; race = ov.race; pips = ov.pips
                } else {
                    // Negative means failure, positive the points won; otherwise out receives five
                    // probabilities, race flag and pips.
                    val pts = PureTdNative.nativePlay(h, s, r / 6 + 1, r % 6 + 1, w, out)
                    if (pts < 0) throw IllegalStateException("PureTD play failed")
                    if (pts > 0) return ours(p, luck, met.after(me, opp, crawford, pts * v, 0))
                    q = invertProbs(List(5) { out[it] }); race = out[5]; pips = out[6]
                }
                t++
            }
        }
    }

    companion object {
        /**
         * Label for SearchMonitor progress reports.
         */
        const val WHAT = "Played-out games"
        /**
         * The 21 distinct rolls with D1 no larger than D2; index j is shared by trees, W21 and
         * firstMoves.
         */
        internal val D1 = intArrayOf(1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 5, 5, 6)
        internal val D2 = intArrayOf(1, 2, 3, 4, 5, 6, 2, 3, 4, 5, 6, 3, 4, 5, 6, 4, 5, 6, 5, 6, 6)
        /**
         * Doubles have chance 1/36, others 2/36; the 21 weights sum to 1.
         */
        internal val W21 = DoubleArray(21) { if (D1[it] == D2[it]) 1.0 / 36 else 2.0 / 36 }
        /**
         * Gap, in emg-scale units, beyond which firstMoves leaves a roll to nativePlay.
         */
        const val D_GATE = 0.02
        /**
         * Fewest kept games cube and posts accept, or all asked for when fewer.
         */
        const val MIN_GAMES = 12
    }
}
