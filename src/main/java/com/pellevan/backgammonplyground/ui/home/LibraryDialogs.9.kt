/*
 * Builds the scrollable body of the library filter dialog from one shared MutableState holding the
 * current LibraryFilter. Each group reads its ticked set straight from that state. Each toggle
 * hands the state and the onChange callback to a per-group helper. Because the composable reads
 * filterState.value, any change to the filter redraws every group and recomputes the match count.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.pellevan.backgammonplyground.data.LibraryKind
import com.pellevan.backgammonplyground.data.LibraryOutcome
import com.pellevan.backgammonplyground.data.LibraryPeriod
import com.pellevan.backgammonplyground.data.LibrarySort
import com.pellevan.backgammonplyground.data.LibraryView

// Content of the library filter dialog: a scrollable column with a match count
// followed by one group of tickable options per filter.
@Composable
private fun LibraryFilterDialogContent(
    all: List<LibraryItem>,
    onChange: (LibraryFilter) -> Unit,
    lengths: List<Int>,
    opponents: List<String>,
    filterState: MutableState<LibraryFilter>,
) {
    Column(
        Modifier
            .verticalScroll(rememberScrollState()),
    ) {
        // Only the size of this list is used, so the NEWEST sort does not change the count; e.g.
        // 12 of 40 when three filters narrow the library.
        val cumulative = LibraryView.list(all, filterState.value, LibrarySort.NEWEST)
        Text(
            "${cumulative.size} of ${all.size} matches. Within a group any of the " +
                "ticked, across groups all of them.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Options come from every LibraryOutcome entry, so a result is offered even when no match
        // has it.
        FilterGroup(
            "Result", LibraryOutcome.entries, filterState.value.outcomes,
            label = ::labelOfOutcome,
            onToggle = { toggleOutcome(filterState, onChange, it) },
        )

        FilterGroup(
            "Kind", LibraryKind.entries, filterState.value.kinds,
            label = ::labelOfKind,
            onToggle = { toggleKind(filterState, onChange, it) },
        )

        // Unlike the enum-backed groups, lengths and opponents come from the caller.
        FilterGroup(
            "Match length", lengths, filterState.value.lengths,
            label = ::labelOfLength,
            onToggle = { toggleLength(filterState, onChange, it) },
        )

        // My PR grade: fixed bands, always offered.
        FilterGroup(
            "My PR grade", LibraryView.GRADES, filterState.value.grades,
            label = ::labelOfGrade,
            onToggle = { toggleGrade(filterState, onChange, it) },
        )

        FilterGroup(
            "Opponent", opponents, filterState.value.opponents,
            label = ::labelOfOpponent,
            onToggle = { toggleOpponent(filterState, onChange, it) },
        )

        // Favourites: an on/off toggle rendered as a 1-item group so it shares
        // the treatment. Selected ≡ favourites = true (no "not favourite" state).
        FilterGroup(
            "Favourites", listOf(true), if (filterState.value.favourites) setOf(true) else emptySet(),
            label = ::labelOfFavourite,
            onToggle = { toggleFavourite(filterState, onChange, it) },
        )

        // analyzed is nullable: null ticks neither option, true or false ticks exactly one, so at
        // most one of the two shows selected.
        FilterGroup(
            "Analysis", listOf(true, false), setOfNotNull(filterState.value.analyzed),
            label = ::labelOfAnalyzed,
            onToggle = { toggleAnalyzed(filterState, onChange, it) },
        )

        // The current period is passed as a one-element set, so this group always shows a single
        // choice rather than several.
        FilterGroup(
            "Played", LibraryPeriod.entries.toList(), setOf(filterState.value.period),
            label = ::labelOfPeriod,
            onToggle = { togglePeriod(filterState, onChange, it) },
        )
    }
}
