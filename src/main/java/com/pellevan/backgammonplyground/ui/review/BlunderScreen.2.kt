/*
 * Shows saved blunders in a lazy column whose rows come from blunderListContent, or an empty-state
 * text when the list is empty; the same modifier goes to whichever is shown.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pellevan.backgammonplyground.data.SavedBlunder
import com.pellevan.backgammonplyground.ui.board.BoardColors
import com.pellevan.backgammonplyground.ui.positions.EmptyListText

/**
 * Lists the given blunders, or shows an empty-state message when there are none.
 */
@Composable
fun BlunderList(
    blunders: List<SavedBlunder>,
    onOpen: (Long) -> Unit,
    modifier: Modifier = Modifier,
    filtered: Boolean = false,
    selection: Set<Long>? = null,
    onLongClick: ((Long) -> Unit)? = null,
    colors: BoardColors = BoardColors.gray(),
    mirrored: Boolean = false,
    marked: Boolean = false,
    onKeep: ((SavedBlunder) -> Unit)? = null,
    onDelete: ((SavedBlunder) -> Unit)? = null,
) {
    if (blunders.isEmpty()) {
        // Here marked only picks the message wording, and filtered is only passed on to
        // EmptyListText.
        EmptyListText(if (marked) "No marked positions." else "No new errors.", filtered, modifier)
        return
    }
    LazyColumn(modifier) {
        // The LazyColumn's list scope goes in explicitly as the last argument, so the rows are
        // added to this column.
        blunderListContent(
            blunders,
            selection,
            onOpen,
            onLongClick,
            onKeep,
            onDelete,
            colors,
            mirrored,
            this
        )
    }
}
