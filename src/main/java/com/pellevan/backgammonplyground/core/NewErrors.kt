/*
 * Picks which recorded errors count as new. average() finds the mean of the errors above noise,
 * and adaptiveThreshold() turns that mean into a cutoff. topX() then keeps the ids of the largest
 * errors at or above the cutoff, within the quota left. overflow() returns the ids past a keep
 * limit. Every function returns new lists and leaves its inputs unchanged.
 */
package com.pellevan.backgammonplyground.core

/** Pure logic for selecting new errors: an adaptive threshold from the average error,
 * and the ids of the largest errors above it.
 */
object NewErrors {

    /** Lower error bound. */
    const val MIN_ERROR = 0.02f

    /** Upper error bound. */
    const val MAX_ERROR = 0.5f

    /**
     * The threshold an error must reach to be a candidate:
     * max([min], average × [ratio]), with a missing average counting as 0.
     */
    fun adaptiveThreshold(min: Float, ratio: Float, average: Float?): Float =
        maxOf(min, (average ?: 0f) * ratio)

    /**
     * The mean of the errors above the noise floor, or null when there are none.
     */
    fun average(errors: List<Float>): Float? {
        // Errors at or below 0.0005 are treated as noise and left out of the mean.
        val real = errors.filter { it > 0.0005f }
        // For example, errors 0.0, 0.1 and 0.3 keep 0.1 and 0.3, so the mean is 0.2. With min 0.02
        // and ratio 0.5, the threshold is then max(0.02, 0.1) = 0.1.
        return if (real.isEmpty()) null else real.average().toFloat()
    }

    /**
     * The ids to include: at most [x] minus [already] entries, all with error at or above
     * [min], ranked by error descending. Empty when [already] ≥ [x] or nothing reaches [min].
     */
    fun topX(errors: List<Pair<Long, Float>>, x: Int, min: Float, already: Int = 0): List<Long> =
        errors
            .filter { (_, e) -> e >= min }
            .sortedByDescending { (_, e) -> e }
            .take((x - already).coerceAtLeast(0))
            .map { (id, _) -> id }

    /**
     * The [ids] past the first [keep] (a negative [keep] counts as 0), order preserved.
     */
    fun overflow(ids: List<Long>, keep: Int): List<Long> = ids.drop(keep.coerceAtLeast(0))
}
