/*
 * Exposes a bound PositionViewModel's setMatchLength as an (Int) -> Unit, and each invocation
 * passes its Int argument unchanged to the view model.
 */
package com.pellevan.backgammonplyground.ui.position

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetMatchLengthAction(receiver: Any) :
    FunctionReferenceImpl(1, receiver, PositionViewModel::class.java, "setMatchLength", "setMatchLength(I)V", 0),
    Function1<Int, Unit> {
    override fun invoke(p1: Int) = (receiver as PositionViewModel).setMatchLength(p1)
}
