/*
 * Binds a DeepDiveViewModel as a no-argument callback; each invoke calls clearPoints on that
 * captured view model.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import kotlin.jvm.internal.FunctionReferenceImpl

class ClearPointsFunction(vm: DeepDiveViewModel)
    : () -> Unit, FunctionReferenceImpl(0, vm, DeepDiveViewModel::class.java, "clearPoints", "clearPoints()V", 0) {
    override fun invoke() {
        (receiver as DeepDiveViewModel).clearPoints()
    }
}
