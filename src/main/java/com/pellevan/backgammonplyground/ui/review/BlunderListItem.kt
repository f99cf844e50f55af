/*
 * Turns one saved blunder into a list row. It is a class invoked like a composable `LazyItemScope`
 * item lambda taking an index. Each call picks the blunder at that
 * index and builds a `StudyPosition` for the thumbnail. It then hands the headline, selection
 * state and callbacks to `ListRow`. The supplied callbacks are bound to the blunder's id, so
 * `ListRow` only ever sees callbacks that take no arguments.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.data.SavedBlunder
import com.pellevan.backgammonplyground.ui.board.BoardColors
import com.pellevan.backgammonplyground.ui.components.describeAction
import com.pellevan.backgammonplyground.ui.positions.ListRow

/** The row for a saved blunder in a blunder list. It leads with a board thumbnail of the
 *  decision position and shows the dice and the played action as its headline.
 *
 *  [selection] is `null` while selection mode is off. The keep/delete actions are only shown
 *  when [onKeep] or [onDelete] is given. [index] is the row's position in [items]. */
internal class BlunderListItem(
    private val items: List<SavedBlunder>,
    private val selection: Set<Long>?,
    private val onOpen: (Long) -> Unit,
    private val onLongClick: ((Long) -> Unit)?,
    private val onKeep: ((SavedBlunder) -> Unit)?,
    private val onDelete: ((SavedBlunder) -> Unit)?,
    private val colors: BoardColors,
    private val mirrored: Boolean,
) {

    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // The index must be within `items`; an out-of-range index throws here.
        val blunder = items[index]
        val d = blunder.decision
        val id = blunder.entity.id
        val position = StudyPosition.of(d, blunder.entity.matchLength, true)
        // Stays `null` rather than `false` when selection is off, so `ListRow` can tell "off" from
        // "not selected".
        val selected = selection?.let { id in it }
        // Keyed on both the callback and the id, so the bound lambda keeps its identity across
        // recompositions until either one changes.
        val onOpen = remember(onOpen, id) { { onOpen(id) } }
        // A missing long-click handler stays `null` instead of becoming a no-op lambda.
        val onLongClick = remember(onLongClick, id) { onLongClick?.let { { it(id) } } }
        // The actions slot is `null` only when both keep and delete are absent.
        val actions: (@Composable RowScope.() -> Unit)? = if (onKeep == null && onDelete == null) null else { {
            with(BlunderRowActions(
                onKeep = onKeep,
                onDelete = onDelete,
                blunder = blunder,
            )) { Actions() }
        } }
        // The headline is the dice text plus two spaces, then the action description. Without dice
        // it is the description alone.
        ListRow(
            selected = selected,
            onClick = onOpen,
            onLongClick = onLongClick,
            board = { m -> BlunderBoardContent(position, colors, mirrored, d).Content(m) },
            title = (d.dice?.let { "$it  " } ?: "") + describeAction(d.kind, d.board, d.player, d.move),
            pill = { BlunderErrorPill(blunder).Pill() },
            actions = actions,
            lines = { with(BlunderListItemContent(blunder, colors)) { Content() } },
        )
    }
}
