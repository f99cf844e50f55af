/*
 * Wraps PositionViewModel.startPosition as a bound, zero-argument function reference that can be
 * passed anywhere a () -> Unit is expected.
 */
package com.pellevan.backgammonplyground.ui.position

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class StartPositionAction(receiver: Any) :
    FunctionReferenceImpl(0, receiver, PositionViewModel::class.java, "startPosition", "startPosition()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as PositionViewModel).startPosition()
}
