/*
 * Supplies dice: an implementation gives single faces and roll() pairs two consecutive die()
 * calls.
 */
package com.pellevan.backgammonplyground.core

import java.security.SecureRandom

/** Produces dice. */
fun interface DiceSource {
    /** Next die, 1..6. */
    fun die(): Int
    /** Next roll. */
    fun roll(): Dice = Dice(die(), die())
    /** Whether dice can be supplied right now. */
    fun ready(): Boolean = true

    companion object {
        fun secure(): DiceSource {
            val rnd = SecureRandom()
            // nextInt(6) yields 0..5, shifted to 1..6 as die() promises.
            return DiceSource { rnd.nextInt(6) + 1 }
        }
    }
}
