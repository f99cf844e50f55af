/*
 * Exposes a bound PositionViewModel's setCrawford as a (Boolean) -> Unit, and each invocation
 * passes its Boolean argument unchanged to that view model.
 */
package com.pellevan.backgammonplyground.ui.position

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetCrawfordAction(receiver: Any) :
    FunctionReferenceImpl(1, receiver, PositionViewModel::class.java, "setCrawford", "setCrawford(Z)V", 0),
    Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) = (receiver as PositionViewModel).setCrawford(p1)
}
