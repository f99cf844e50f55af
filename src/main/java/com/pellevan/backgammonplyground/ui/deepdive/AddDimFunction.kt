/*
 * Binds a DeepDiveViewModel as a no-argument callback; each invoke calls addDim on that view
 * model.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import kotlin.jvm.internal.FunctionReferenceImpl

class AddDimFunction(vm: DeepDiveViewModel)
    : () -> Unit, FunctionReferenceImpl(0, vm, DeepDiveViewModel::class.java, "addDim", "addDim()V", 0) {
    override fun invoke() {
        (receiver as DeepDiveViewModel).addDim()
    }
}
