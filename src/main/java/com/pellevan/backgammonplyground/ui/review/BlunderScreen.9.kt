/*
 * Draws the controls for stepping through a list of blunders: previous and next buttons around a
 * position counter, followed by Keep and Remove chips. The arrows move by calling vm.go with the
 * index shifted by one. The chips only call the callbacks the caller passes in. Picking a
 * candidate calls vm.selectCandidate and passes null when that index is already selected.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.pellevan.backgammonplyground.core.Candidate
import com.pellevan.backgammonplyground.ui.components.negativeChipColors

/**
 * Emits a Row and two chips as separate children, so the surrounding FlowRow can wrap the chips
 * apart from the navigation group.
 */
@Composable
private fun FlowRowScope.NavRowContent(
    vm: BlunderViewModel,
    st: BlunderState,
    onKeep: () -> Unit,
    onRemove: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Disabled at index 0, so this button never calls go with -1.
        IconButton(
            onClick = { vm.go(st.index - 1) },
            enabled = st.index > 0
        ) { Icon(Icons.Default.ChevronLeft, contentDescription = "Prev") }
        // Shows a one-based position, so index 0 of 5 blunders reads "1 / 5".
        Text("${st.index + 1} / ${st.blunders.size}", style = MaterialTheme.typography.titleSmall)
        // With 5 blunders this is disabled once index reaches 4, so go never receives 5 from here.
        IconButton(
            onClick = { vm.go(st.index + 1) },
            enabled = st.index < st.blunders.size - 1
        ) { Icon(Icons.Default.ChevronRight, contentDescription = "Next") }
    }

    // Computed once and shared by both chips so they look the same.
    val chipColors = negativeChipColors()
    AssistChip(
        onClick = onKeep,
        label = { Text("Keep") },
        leadingIcon = { Icon(Icons.Default.Refresh, contentDescription = null) },
        colors = chipColors,
        border = null
    )
    AssistChip(
        onClick = onRemove,
        label = { Text("Remove") },
        leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
        colors = chipColors,
        border = null
    )
}

// Selecting the already selected candidate clears the selection.
private fun toggleCandidate(
    vm: BlunderViewModel,
    st: BlunderState,
    idx: Int,
    c: Candidate
) {
    // If candidate 2 is selected, tapping 2 sends null and tapping 3 sends 3.
    val selectedIndex = if (st.candidate == idx) null else idx
    vm.selectCandidate(selectedIndex)
}
