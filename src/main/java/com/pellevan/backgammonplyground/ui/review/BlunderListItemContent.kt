/*
 * Renders a blunder's context block inside a list row, using the small body caption style and
 * showing the to-play indicator.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.pellevan.backgammonplyground.data.SavedBlunder
import com.pellevan.backgammonplyground.ui.board.BoardColors

internal class BlunderListItemContent(
    private val blunder: SavedBlunder,
    private val colors: BoardColors,
) {
    /**
     * As a ColumnScope extension, Content must be called from inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        BlunderContext(
            b = blunder,
            colors = colors,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
