/*
 * Adds the typed category to the dialog's selection without closing it, as a suspend lambda. It
 * reuses a listed category whose name matches ignoring case, or creates a new one.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.CategoryCount

import kotlinx.coroutines.CoroutineScope

internal class CategoriesDialogPickCategory(
    private val app: PlyGroundApp,
    private val name: String,
    private val catsState: MutableState<List<CategoryCount>>,
    private val chosenState: MutableState<Set<Long>>,
    private val newNameState: MutableState<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
// Matches against the cached list, so "Openings" finds an existing "openings".
val existing = catsState.value.firstOrNull { it.name.equals(name, true) }
val id = existing?.id ?: app.positions.createCategory(name)
// Reloads after a possible creation, so the new category appears in the list the dialog shows.
catsState.value = app.positions.categories()
chosenState.value = chosenState.value + id
// Clearing the field after selecting keeps the same name from being added again.
newNameState.value = ""
    }
}
