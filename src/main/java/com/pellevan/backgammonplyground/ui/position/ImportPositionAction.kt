/*
 * Packages a call to positionIdImport, with its reader, its dismiss callback and the dialog's text
 * and error states, as a () -> Unit that takes no arguments at call time.
 */
package com.pellevan.backgammonplyground.ui.position

import androidx.compose.runtime.MutableState

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

private class ImportPositionAction(
    private val read: (String) -> String,
    private val onDismiss: () -> Unit,
    private val text: MutableState<String>,
    private val error: MutableState<String>,
) : FunctionReferenceImpl(
        0,
        Intrinsics.Kotlin::class.java,
        "import",
        "PositionIdImportDialog\$import(Lkotlin/jvm/functions/Function1;Lkotlin/jvm/functions/Function0;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V",
        0,
    ),
    Function0<Unit> {
    /**
     * The states are passed as MutableState objects rather than their values, so each run sees
     * their current contents.
     */
    override fun invoke() = positionIdImport(read, onDismiss, text, error)
}
