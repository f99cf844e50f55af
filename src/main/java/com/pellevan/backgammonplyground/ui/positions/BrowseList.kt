/*
 * Keeps one process-wide list of position ids that is set by assignment and read back from
 * anywhere.
 */
package com.pellevan.backgammonplyground.ui.positions

/**
 * The ids of the positions the position browser pages through.
 *
 * This lives outside the ViewModel so it survives the trip from one screen to the other.
 */
object BrowseList {
    var ids: List<Long> = emptyList()
}
