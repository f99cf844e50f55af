/*
 * Holds a match's rule settings and derives which cube options actually take effect from how they
 * combine.
 */
package com.pellevan.backgammonplyground.core

import kotlinx.serialization.Serializable

/**
 * Rules of a match: its length (0 for money play) and the cube options. Every field has a default,
 * so serialized values missing some fields still load.
 */
@Serializable
data class MatchRules(
    val length: Int = 5,
    val useCube: Boolean = true,
    val jacoby: Boolean = true,
    val crawford: Boolean = true,
    /** Beavers (redouble on an offered double). Only effective in money play with the cube; see [beaversAllowed]. */
    val beavers: Boolean = false,
    /** Raccoons (double back again on a redouble). Ineffective without beavers; see [raccoonsAllowed]. */
    val raccoons: Boolean = false,
) {
    /**
     * A length of zero marks money play, and beaversAllowed and raccoonsAllowed both depend on it.
     * So a 5-point match with beavers set still gives beaversAllowed false.
     */
    val isMoney get() = length == 0

    /** Beavers act only in money play with the cube on and when the flag is set. */
    val beaversAllowed get() = isMoney && useCube && beavers

    /** Raccoons (double back again) require beavers. */
    val raccoonsAllowed get() = beaversAllowed && raccoons
}
