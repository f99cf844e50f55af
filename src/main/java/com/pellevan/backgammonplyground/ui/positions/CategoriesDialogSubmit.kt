/*
 * Resolves the typed category name to an id and submits the dialog, as a suspend lambda run in a
 * coroutine. It reuses a category whose name matches ignoring case, or creates one. It then clears
 * the name field and reports the chosen ids plus that id, with the note.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableState

import com.pellevan.backgammonplyground.PlyGroundApp

import kotlinx.coroutines.CoroutineScope

internal class CategoriesDialogSubmit(
    private val app: PlyGroundApp,
    private val name: String,
    private val onDone: (Set<Long>, String) -> Unit,
    private val newNameState: MutableState<String>,
    private val chosenState: MutableState<Set<Long>>,
    private val noteState: MutableState<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
// Reads a fresh category list from the store, so a category created after the dialog opened is
// still matched.
val existing = app.positions.categories().firstOrNull { it.name.equals(name, true) }
val id = existing?.id ?: app.positions.createCategory(name)
newNameState.value = ""
        // Adding an id that is already chosen leaves the set unchanged.
        onDone(chosenState.value + id, noteState.value)
    }
}
