/*
 * Fixes the list position at construction, so every call passes that same position to tapDecision.
 */
package com.pellevan.backgammonplyground.ui.review

/** Tap handler for the decision at [pos] in the list. */
internal class DecisionListTapDecision(private val vm: ReviewViewModel, private val pos: Int) : () -> Unit {
    override fun invoke() {
        vm.tapDecision(pos)
    }
}
