/*
 * Binds a fixed id to onOpen so it can run as a no-argument callback.
 */
package com.pellevan.backgammonplyground.ui.review

private class BlunderOpenAction(
    private val onOpen: (Long) -> Unit,
    private val id: Long,
) : () -> Unit {
    override fun invoke() {
        onOpen(id)
    }
}
