/*
 * Keeps the model and calls its dismissMessage each time it is invoked, as a no-argument callback.
 */
package com.pellevan.backgammonplyground.ui.review

/** Dismisses the currently shown message. */
internal class ReviewContentDismissMessage(private val model: ReviewViewModel) : () -> Unit {
    override fun invoke() {
        model.dismissMessage()
    }
}
