/*
 * Carries a banner's kind, its title and an optional detail that defaults to null.
 */
package com.pellevan.backgammonplyground.ui.game

// A board-pointing banner: no-move pass, forced one-option move, …
data class BoardNotice(
    val kind: Kind,
    val title: String,
    val detail: String? = null,
) {
    enum class Kind { NO_MOVE, FORCED }
}
