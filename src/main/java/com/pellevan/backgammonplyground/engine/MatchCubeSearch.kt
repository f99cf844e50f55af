/*
 * Works out match-play cube decisions and cubeful match winning chances by backing up leaf values
 * through a flat tree of dice rolls, switching to the other player's viewpoint at each level.
 * noDouble averages a node's 21 child rolls. Each child either ends the game with a stored point
 * count or is valued from the opponent's side as one minus its own value. value adds the double
 * option and memoises inner nodes, and leaf builds and caches MatchCube models. root and rootValue
 * are the entry points, and probs backs up outcome probabilities the same way.
 */
package com.pellevan.backgammonplyground.engine

import com.pellevan.backgammonplyground.core.CubeView
import com.pellevan.backgammonplyground.core.MatchCube
import com.pellevan.backgammonplyground.core.MatchEquityTable

/** Match cube decisions searched over a tree of dice rolls. Each level holds
    the points won after every roll sequence; each leaf holds 5 outcome
    probabilities, then a flag and a pip count. Values are match winning
    chances in [0,1]. */
class MatchCubeSearch(
    private val met: MatchEquityTable,
    private val tree: FloatArray,
    private val levels: Int,
    private val a: Int,
    private val b: Int,
    private val crawford: Boolean,
    private val xs: Array<DoubleArray>? = null, // per-leaf cube efficiencies, by owner; [2] for the take
) {
    // Start of each level's 21^k block in the tree.
    private val offsets = LongArray(levels + 2).also {
        // offsets[0] and offsets[1] stay 0, so level 1's 21 entries start at index 0 and level k's
        // 21^k entries follow level k-1; with levels = 2 this gives [0, 0, 21, 462], so leaves
        // start at 462.
        for (k in 2..levels + 1) it[k] = it[k - 1] + pow21(k - 1)
    }
    private val leafStart = offsets[levels + 1].toInt()                     // leaf block follows the last level
    private val leaves = arrayOfNulls<MatchCube>(pow21(levels).toInt())     // cube models, by leaf index
    private val memo = HashMap<Long, Double>()                // inner node values, by (leaf, level, owner, cube)

    /**
     * A value outside 0..3 reads as 0, meaning the roll did not end the game and its child node is
     * searched instead.
     */
    private fun pointsAt(level: Int, idx: Long) = tree[(offsets[level] + idx).toInt()].toInt().let { if (it in 0..3) it else 0 }

    /** (my away, opp away) going INTO a level; parity decides whose copy. */
    private fun needs(level: Int) =
        if (level % 2 == 0) a to b else b to a

    /** No doubles during Crawford, none against an opponent-owned cube,
        none once the cube value reaches what is needed (v < need). */
    private fun canDouble(owner: CubeView, v: Int, need: Int) =
        !crawford && owner != CubeView.THEIRS && v < need

    /**
     * Ownership is seen from the other side in a child node; any other owner value, such as a
     * centred cube, is kept as is.
     */
    private fun flip(o: CubeView) = when (o) {
        CubeView.MINE -> CubeView.THEIRS
        CubeView.THEIRS -> CubeView.MINE
        else -> o
    }

    /** Leaf value from a cube model built on the leaf's probabilities,
        cached by leaf index. With [xs], the leaf's per-owner cube
        efficiency is used instead, and [2] for the take. */
    private fun leaf(idx: Long, owner: CubeView, v: Int): Double {
        // needs(levels) gives the away scores from the viewpoint of the player on roll at the
        // leaves.
        val (me, them) = needs(levels)
        val mc = leaves[idx.toInt()] ?: run {
            // Each leaf takes 7 floats: 5 outcome probabilities at o..o+4, a flag at o+5 and a pip
            // count at o+6.
            val o = leafStart + 7 * idx.toInt()
            val probs = (0 until 5).map { tree[o + it] }
            val pips = tree[o + 6].toDouble()
            // A zero flag gives 0.68; otherwise the pip count sets it within [0.6, 0.7], so 100
            // pips gives 0.55 + 0.125 = 0.675 and 20 pips gives 0.575, raised to 0.6.
            val x = if (tree[o + 5] == 0f) 0.68
                    else (0.55 + 0.00125 * pips).coerceIn(0.6, 0.7)
            MatchCube(met, probs, me, them, crawford, x).also { leaves[idx.toInt()] = it }
        }
        // With xs, fresh models are built on every call rather than taken from the cache.
        val x = xs?.get(idx.toInt())
        if (x != null) {
            val probs = (0 until 5).map { tree[leafStart + 7 * idx.toInt() + it] }
            val mo = MatchCube(met, probs, me, them, crawford, x[owner.ordinal])
            if (!canDouble(owner, v, me)) return mo.cubeful(owner, v)
            val (nd, _, dp) = mo.decision(owner, v)
            val dt = MatchCube(met, probs, me, them, crawford, x[2]).decision(owner, v).second
            // The double is worth the lesser of take and pass to the doubler and is chosen only if
            // it beats no double; the take comes from the x[2] model, while no double and pass
            // come from the owner's model.
            return if (minOf(dt, dp) > nd) minOf(dt, dp) else nd
        }
        if (!canDouble(owner, v, me)) return mc.cubeful(owner, v)
        // no double / double-take / double-pass in one call
        val (nd, dt, dp) = mc.decision(owner, v)
        return if (minOf(dt, dp) > nd) minOf(dt, dp) else nd
    }

    /** Node value: the better of no double and (where allowed) double,
        the double being the worse for me of take and pass. */
    private fun value(level: Int, idx: Long, owner: CubeView, v: Int): Double {
        if (level == levels) return leaf(idx, owner, v)
        // Packs the leaf index, level, owner ordinal (below 3) and the trailing-zero count of v
        // (below 64), which is unique per cube value only when v is a power of two; idx 5, level
        // 1, ordinal 0, v = 4 and levels = 3 give ((5*3+1)*3+0)*64+2 = 3074.
        val key = ((idx * levels + level) * 3 + owner.ordinal) * 64 + v.countTrailingZeroBits()
        memo[key]?.let { return it }
        val (me) = needs(level)
        val nd = noDouble(level, idx, owner, v)
        val d = if (!canDouble(owner, v, me)) nd
        else minOf(noDouble(level, idx, CubeView.THEIRS, 2 * v), after(level, v, 0))
            .let { if (it > nd) it else nd }
        memo[key] = d
        return d
    }

    /** Outcomes at level -> my final-match equity (MWC). */
    private fun after(level: Int, won: Int, lost: Int): Double {
        val (me, them) = needs(level)
        return met.after(me, them, crawford, won, lost)
    }

    /** Value without a double this turn, averaged over the 21 rolls. */
    private fun noDouble(level: Int, idx: Long, owner: CubeView, v: Int): Double {
        var tot = 0.0
        for (r in 0 until 21) {
            val c = idx * 21 + r
            val p = pointsAt(level + 1, c)
            // A game-ending roll scores p points at cube value v for the player moving at this
            // level; otherwise the child's value belongs to the opponent, so one minus it is mine.
            tot += ROLL_WEIGHTS[r] * if (p > 0) after(level, p * v, 0)
            else 1.0 - value(level + 1, c, flip(owner), v)
        }
        return tot
    }

    /** (no double, double/take, double/pass) at the root, in my match
        winning chances; double/take equals no double when no double is
        allowed. */
    fun root(owner: CubeView, v: Int): Triple<Double, Double, Double> {
        val nd = noDouble(0, 0, owner, v)
        // At level 0 needs gives my own score, so the away count to check is a.
        val dt = if (canDouble(owner, v, a)) noDouble(0, 0, CubeView.THEIRS, 2 * v) else nd
        return Triple(nd, dt, after(0, v, 0))
    }

    /** Whether a double is allowed at the root. */
    fun canDoubleNow(owner: CubeView, v: Int): Boolean =
        canDouble(owner, v, a)

    /** Cubeful value at the root. */
    fun rootValue(owner: CubeView, v: Int): Double = value(0, 0, owner, v)

    /** Outcome probabilities at the root, backed up through the tree. */
    fun probs(): List<Float> = nodeProbs(0, 0L).map { it.toFloat() }

    private fun nodeProbs(level: Int, idx: Long): DoubleArray {
        // Leaves return their stored five probabilities directly.
        if (level == levels) return DoubleArray(5) { tree[(leafStart + 7 * idx + it).toInt()].toDouble() }
        val out = DoubleArray(5)
        for (r in 0 until 21) {
            val c = idx * 21 + r
            val p = pointsAt(level + 1, c)
            val cp = if (p > 0) {   // roll ends the game: win worth p points
                // A win worth p points sets the gammon slot when p >= 2 and the backgammon slot
                // when p >= 3; the loss slots stay 0.
                doubleArrayOf(1.0, if (p >= 2) 1.0 else 0.0, if (p >= 3) 1.0 else 0.0, 0.0, 0.0)
            } else {                // child's probabilities turned to my side
                val k = nodeProbs(level + 1, c)
                // Slots 1–2 hold my gammon and backgammon wins and 3–4 my gammon and backgammon
                // losses, so the child's win turns into my loss and its win and loss slots trade
                // places.
                doubleArrayOf(1 - k[0], k[3], k[4], k[1], k[2])
            }
            for (i in 0..4) out[i] += ROLL_WEIGHTS[r] * cp[i]
        }
        return out
    }

    companion object {
        /** Probability of each of the 21 distinct rolls: 1/36 for doubles, 2/36 otherwise. */
        private val ROLL_WEIGHTS = run {
            val d1 = intArrayOf(1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 5, 5, 6)
            val d2 = intArrayOf(1, 2, 3, 4, 5, 6, 2, 3, 4, 5, 6, 3, 4, 5, 6, 4, 5, 6, 5, 6, 6)
            // Six doubles at 1/36 and fifteen other rolls at 2/36 sum to 1, so each node's
            // weighted sum is a true average.
            DoubleArray(21) { if (d1[it] == d2[it]) 1.0 / 36 else 2.0 / 36 }
        }

        /**
         * Returns 21^k as a Long, which is 1 for k = 0; pow21(3) = 9261.
         */
        fun pow21(k: Int) = (1..k).fold(1L) { acc, _ -> acc * 21 }
    }
}
