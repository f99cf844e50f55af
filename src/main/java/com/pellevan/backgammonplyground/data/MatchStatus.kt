/*
 * Integer codes for a match's state: in progress, finished, or abandoned.
 */
package com.pellevan.backgammonplyground.data

/** Match status codes. */
object MatchStatus {
    const val IN_PROGRESS = 0
    const val FINISHED = 1
    const val ABANDONED = 2
}
