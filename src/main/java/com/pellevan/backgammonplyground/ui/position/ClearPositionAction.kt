/*
 * Binds a PositionViewModel so that invoking this zero-argument function object calls clear on
 * that instance.
 */
package com.pellevan.backgammonplyground.ui.position

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClearPositionAction(receiver: Any) :
    FunctionReferenceImpl(0, receiver, PositionViewModel::class.java, "clear", "clear()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as PositionViewModel).clear()
}
