/*
 * Binds a PositionViewModel as receiver, and invoking this () -> Unit function object runs undo on
 * that view model.
 */
package com.pellevan.backgammonplyground.ui.position

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class UndoAction(receiver: Any) :
    FunctionReferenceImpl(0, receiver, PositionViewModel::class.java, "undo", "undo()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as PositionViewModel).undo()
}
