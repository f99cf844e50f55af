/*
 * Changes one flag while keeping the other by looking up the entry that matches the new pair.
 */
package com.pellevan.backgammonplyground.ui.review

/** Review board view, one entry per combination of the [arrows] and [after] flags. */
enum class ReviewView(val arrows: Boolean, val after: Boolean) {
    ARROWS(true, false), BOARD(false, false),
    AFTER_ARROWS(true, true), AFTER(false, true);
    fun withArrows(on: Boolean) = of(on, after)
    fun withAfter(on: Boolean) = of(arrows, on)
    companion object {
        // The four entries cover every flag pair, so first always finds a match; for example,
        // ARROWS.withAfter(true) calls of(true, true), which returns AFTER_ARROWS.
        fun of(arrows: Boolean, after: Boolean) =
            entries.first { it.arrows == arrows && it.after == after }
    }
}
