/*
 * Exposes a bound PositionViewModel's clearDice as a () -> Unit, so callers can clear the dice
 * without holding the view model.
 */
package com.pellevan.backgammonplyground.ui.position

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClearDiceAction(receiver: Any) :
    FunctionReferenceImpl(0, receiver, PositionViewModel::class.java, "clearDice", "clearDice()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as PositionViewModel).clearDice()
}
