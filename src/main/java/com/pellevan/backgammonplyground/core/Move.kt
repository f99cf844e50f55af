/*
 * Holds a turn's ordered steps as a serializable value, with NONE shared for turns playing
 * nothing.
 */
package com.pellevan.backgammonplyground.core

import kotlinx.serialization.Serializable

/** A complete turn: the ordered steps played for a roll (0–4 of them). */
@Serializable
data class Move(val steps: List<Step>) {
    fun isEmpty() = steps.isEmpty()

    companion object {
        val NONE = Move(emptyList())
    }
}
