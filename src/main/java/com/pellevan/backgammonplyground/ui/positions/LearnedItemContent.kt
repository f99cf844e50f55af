/*
 * Renders one row of a learned-positions lazy list through PositionRow. The invoke extension takes
 * the item at an index and toggles its id in the shared selected set, or opens the item by its
 * index in list. It also passes extras built from the shared state and callbacks. A null selected
 * set means selection mode is off.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings
import kotlinx.coroutines.CoroutineScope

internal class LearnedItemContent(
    private val items: List<SavedPosition>,
    private val settings: Settings,
    private val list: List<SavedPosition>,
    private val onOpen: (Int) -> Unit,
    private val selected: MutableState<Set<Long>?>,
    private val onChanged: () -> Unit,
    private val scope: CoroutineScope,
    private val app: PlyGroundApp,
    private val putBack: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val refresh: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The item comes from items but is opened by its position in list, so the two may differ
        // in order; indexOf returns -1 when p is absent from list.
        val p = items[index]
        val sel = selected.value
        PositionRow(
            position = p,
            settings = settings,
            selected = sel?.contains(p.id),
            onToggleSelected = remember(sel, p) {
                {
                    // A null set is treated as empty, so toggling starts selection with only this
                    // id, e.g. null becomes {p.id}.
                    val current = sel ?: emptySet()
                    selected.value = if (p.id in current) current - p.id else current + p.id
                }
            },
            extras = { LearnedPositionExtras(p, onChanged, scope, app, putBack, snackbar, refresh) },
            onClick = remember(sel, list, onOpen, p) {
                {
                    // While selecting, a click toggles the row instead of opening it
                    if (sel != null) {
                        selected.value = if (p.id in sel) sel - p.id else sel + p.id
                    } else {
                        onOpen(list.indexOf(p))
                    }
                }
            },
        )
    }
}
