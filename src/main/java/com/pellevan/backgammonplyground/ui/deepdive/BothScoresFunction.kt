/*
 * Binds a DeepDiveViewModel as a no-argument callback; each invoke calls bothScores on that
 * captured view model.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import kotlin.jvm.internal.FunctionReferenceImpl

class BothScoresFunction(vm: DeepDiveViewModel)
    : () -> Unit, FunctionReferenceImpl(0, vm, DeepDiveViewModel::class.java, "bothScores", "bothScores()V", 0) {
    override fun invoke() {
        (receiver as DeepDiveViewModel).bothScores()
    }
}
