/*
 * Wraps a DeepDiveViewModel as an (Int) -> Unit callback whose invoke passes the index straight to
 * select.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import kotlin.jvm.internal.FunctionReferenceImpl

class ResultsSelectFunction(vm: DeepDiveViewModel) : (Int) -> Unit,
    FunctionReferenceImpl(1, vm, DeepDiveViewModel::class.java, "select", "select(I)V", 0) {
    override fun invoke(p0: Int) {
        (receiver as DeepDiveViewModel).select(p0)
    }
}
