/*
 * Holds two ids of one kind, one for each side.
 */
package com.pellevan.backgammonplyground.data.sync

data class Pairing(val kind: String, val mine: String, val theirs: String) {
    /**
     * The smaller id is taken, so swapping mine and theirs keeps the same uid.
     */
    val uid: String get() = minOf(mine, theirs)
}
