/*
 * Binds a PositionViewModel so that invoking this zero-argument function object swaps sides on
 * that same view model instance.
 */
package com.pellevan.backgammonplyground.ui.position

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SwapSidesAction(receiver: Any) :
    FunctionReferenceImpl(0, receiver, PositionViewModel::class.java, "swapSides", "swapSides()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as PositionViewModel).swapSides()
}
