/*
 * Renders one saved position of a lazy list as a PositionRow, reading the current selection and
 * settings each time it composes. Selection is shared through the selected MutableState: null
 * means selection mode is off, otherwise it holds the chosen ids. The toggle and click actions are
 * remembered per selection and position, so new lambdas are built only when those inputs change.
 * Delete goes through a shared handler with the scope, snackbar and reload counter.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.ui.sets.OpenPositionAction

import kotlinx.coroutines.CoroutineScope

class CategoryItemContent(
    private val items: List<Any?>,
    private val list: List<SavedPosition>,
    private val onOpen: (Long) -> Unit,
    private val selected: MutableState<Set<Long>?>,
    private val settings: State<Settings>,
    private val onChanged: () -> Unit,
    private val scope: CoroutineScope,
    private val app: PlyGroundApp,
    private val snackbar: SnackbarHostState,
    private val reload: MutableIntState,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Every item at this index must be a SavedPosition; any other type fails the cast and
        // throws.
        val p = items.get(index) as SavedPosition
        val sel = selected.value
        val s = settings.value
        // Null when not in selection mode
        val selHit = sel?.contains(p.id)
        PositionRow(
            p = p,
            settings = s,
            selected = selHit,
            onToggle = remember(sel, p) { CategoryPositionsSelectAction(sel, p, selected) },
            onRowClick = remember(sel, p, list, onOpen) {
                OpenPositionAction(sel, list, onOpen, p, selected)
            },
            onDelete = CategoryPositionsDeleteAction(scope, app, p, onChanged, snackbar, reload),
        )
    }
}
