/*
 * Holds one cube-decision evaluation as a serializable value, with equities, decisions,
 * probabilities and optional engine attribution. The label getter builds a display string from
 * engine, level, plies and the obsolete flag, while markedObsolete returns a flagged copy only for
 * computed evals not already marked. The obsolete flag is left out of serialized output while it
 * is false.
 */
package com.pellevan.backgammonplyground.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Evaluation of a cube decision.
 */
@Serializable
data class CubeEval(
    /** Equity of not doubling. */
    val noDouble: Float,
    /** Equity of doubling when the opponent takes. */
    val doubleTake: Float,
    /** Equity of doubling when the opponent passes. */
    val doublePass: Float,
    val optimal: Float,
    val shouldDouble: Boolean,
    /** Whether the opponent should take the double. */
    val shouldTake: Boolean,
    val optional: Boolean,
    /** Whether the cube is available to the player on roll. */
    val cubeAvailable: Boolean,
    val probs: List<Float>,
    /** Engine attribution; null when unknown. */
    val engine: String? = null,
    /** Plies of the engine that computed this, if any. */
    val plies: Int? = null,
    val spread: Float? = null,
    /** Analysis level recorded for imported evals; null for computed evals. */
    val level: String? = null,
    /** Marks a stale eval; shown as "(obsolete)" in [label]. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val obsolete: Boolean = false,
) {
    /** True for evals imported from an external tool (those carry a [level]). */
    val imported: Boolean get() = level != null

    /** Human label for where this eval came from. */
    val label: String
        get() {
            // Imported evals return here, so they never get a depth or the "(obsolete)" suffix.
            if (level != null) return "${engine ?: "Engine unknown"} $level"
            // With plies null the depth is null, and filterNotNull below drops it.
            val depth = plies?.let { Depth.of(it).label(true) }
            // A known engine joins with a space, an unknown one with a comma.
            val base = if (engine != null) {
                listOf(engine, depth).filterNotNull().joinToString(" ")
            } else {
                // With plies null this gives just "Engine unknown".
                listOf("Engine unknown", depth).filterNotNull().joinToString(", ")
            }
            return base + if (obsolete) " (obsolete)" else ""
        }

    /** Mark a computed eval obsolete. Imported evals are never marked. */
    fun markedObsolete(): CubeEval =
        if (!imported && !obsolete) copy(obsolete = true) else this

    /** Equity after doubling: the lower of take and pass. */
    val afterDouble: Float get() = minOf(doubleTake, doublePass)
}
