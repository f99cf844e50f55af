/*
 * Draws a flow row of filter chips for a generic list of options, showing a chip as selected when
 * its option is in the ticked set and sending taps to the caller's toggle callback.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// A row of filter chips, one per option, that reports toggles through a callback
// and labels each chip with its name.
@Composable
private fun <T> FlowRowScope.FilterChipGroup(
    options: List<T>,
    ticked: Set<T>,
    onToggle: (T) -> Unit,
    name: (T) -> String,
) {
    // Chips follow the order of options, and a repeated option gets its own chip with the same
    // selected state.
    for (option in options) {
        val isTicked = option in ticked
        // Keying remember on onToggle and option keeps the same click lambda across recompositions
        // until one of them changes.
        val onClick = remember(onToggle, option) { { onToggle(option) } }
        FilterChip(
            selected = isTicked,
            onClick = onClick,
            label = { Text(name(option)) },
        )
    }
}
