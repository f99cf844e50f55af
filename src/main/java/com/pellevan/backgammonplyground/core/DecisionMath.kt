/*
 * The sums of a cube decision, from one CubeEval (the doubler's equities, cube value 1). The
 * taker answers a double with a take, a pass or, where beavers are allowed, a beaver that doubles
 * the take's stake at once; the doubler may answer a beaver with a raccoon. Errors are what the
 * chosen action gives up against the best one, never below 0.
 */
package com.pellevan.backgammonplyground.core

object DecisionMath {
    /** A no double closer than this to doubling still counts as a cube decision. */
    private const val CLOSE = 0.16f

    /**
     * The taker's equities of take, pass and beaver; beaver is null unless beavers are allowed.
     * For example doubleTake -0.2 and doublePass 1.0 give take 0.2, pass -1.0, beaver 0.4.
     */
    fun responseEquities(e: CubeEval, beavers: Boolean): Triple<Float, Float, Float?> =
        Triple(-e.doubleTake, -e.doublePass, if (beavers) -2f * e.doubleTake else null)

    /** The doubler's equity after doubling, when the taker answers best. */
    fun afterDouble(e: CubeEval, beavers: Boolean): Float {
        val (take, pass, beaver) = responseEquities(e, beavers)
        return -maxOf(take, pass, beaver ?: take)
    }

    /** What doubling ([doubled]) or not doubling gives up against the better of the two. */
    fun doubleError(e: CubeEval, doubled: Boolean, beavers: Boolean = false): Float {
        val after = afterDouble(e, beavers)
        return (maxOf(e.noDouble, after) - if (doubled) after else e.noDouble).coerceAtLeast(0f)
    }

    /** A double always counts; a no double counts where doubling was right or close to it. */
    fun isDoubleDecision(e: CubeEval, doubled: Boolean): Boolean =
        doubled || e.cubeAvailable && afterDouble(e, false) > e.noDouble - CLOSE

    /** What the taker's answer [kind] gives up; any kind other than pass or beaver counts as a take. */
    fun takeError(e: CubeEval, kind: DecisionKind, beavers: Boolean = false): Float {
        val (take, pass, beaver) = responseEquities(e, beavers || kind == DecisionKind.BEAVER)
        val chosen = when (kind) {
            DecisionKind.PASS -> pass
            DecisionKind.BEAVER -> beaver!!
            else -> take
        }
        return (maxOf(take, pass, beaver ?: take) - chosen).coerceAtLeast(0f)
    }

    /** What raccoon or playing on gives up after a beaver: the stake is 2× doubleTake, or 4× with the raccoon. */
    fun raccoonError(e: CubeEval, raccoon: Boolean): Float {
        val playOn = 2f * e.doubleTake
        val raccoonEq = 4f * e.doubleTake
        return (maxOf(playOn, raccoonEq) - if (raccoon) raccoonEq else playOn).coerceAtLeast(0f)
    }
}
