/*
 * Binds a DeepDiveViewModel as a no-argument callback; each invoke calls allOpenPoints on that
 * captured view model instance.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import kotlin.jvm.internal.FunctionReferenceImpl

class AllOpenPointsFunction(vm: DeepDiveViewModel)
    : () -> Unit, FunctionReferenceImpl(0, vm, DeepDiveViewModel::class.java, "allOpenPoints", "allOpenPoints()V", 0) {
    override fun invoke() {
        (receiver as DeepDiveViewModel).allOpenPoints()
    }
}
