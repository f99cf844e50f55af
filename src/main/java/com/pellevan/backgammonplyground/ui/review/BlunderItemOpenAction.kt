/*
 * Captures an id so that invoking it calls onItem with that id.
 */
package com.pellevan.backgammonplyground.ui.review

private class BlunderItemOpenAction(
    private val onItem: (Long) -> Unit,
    private val id: Long,
) : () -> Unit {
    override fun invoke() {
        onItem(id)
    }
}
