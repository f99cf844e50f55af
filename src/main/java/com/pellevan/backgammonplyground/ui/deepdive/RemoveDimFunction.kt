/*
 * Binds a DeepDiveViewModel as a no-argument callback; each invoke calls removeDim on that
 * captured view model.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import kotlin.jvm.internal.FunctionReferenceImpl

class RemoveDimFunction(vm: DeepDiveViewModel)
    : () -> Unit, FunctionReferenceImpl(0, vm, DeepDiveViewModel::class.java, "removeDim", "removeDim()V", 0) {
    override fun invoke() {
        (receiver as DeepDiveViewModel).removeDim()
    }
}
