/*
 * Turns the selected positions into exported text from the store and passes it, with a title, to
 * the sharing helper.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.CategoryCount

/** Exports the given positions and shares them, titled by their category when exactly one matches. */
internal suspend fun shareBrowserPositions(
    app: PlyGroundApp,
    ids: List<Long>,
    categories: MutableState<List<CategoryCount>?>,
) {
    val text = app.positions.export(ids)
    // The folders the positions are in name the file. Null categories count as an empty list. With
    // zero or several matching categories, the fixed fallback title is used.
    val folders = ids.flatMap { app.positions.categoriesOf(it) }.toSet()
    val name = categories.value.orEmpty().filter { it.id in folders }.map { it.name }.let {
        if (it.size == 1) it.single() else "My positions"
    }
    sharePositions(name, text)
}
