/*
 * Holds the label functions and change handlers behind the library filter dialog, one pair for
 * each field of LibraryFilter. Each handler reads the current filter from the shared MutableState
 * f, copies it with only its own field changed, and passes the result, f and onChange to set, so
 * every edit takes one path. Outcomes, kinds, lengths, grades and opponents are updated through
 * toggled, the analyzed field is three-way with null meaning no filter, and the period is replaced
 * outright. ClearFilterButton resets every field at once.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.data.LibraryFilter
import com.pellevan.backgammonplyground.data.LibraryKind
import com.pellevan.backgammonplyground.data.LibraryOutcome
import com.pellevan.backgammonplyground.data.LibraryPeriod

@Composable
private fun ClearFilterButton(
    onChange: (LibraryFilter) -> Unit,
    f: MutableState<LibraryFilter>,
) {
    // Passes LibraryFilter.NONE to set in one call, so no field is cleared on its own and the last
    // edit is not left half-applied.
    TextButton(
        onClick = {
            set(onChange, f, LibraryFilter.NONE)
        },
        content = clearFilterLabel,
    )
}

private fun outcomeLabel(outcome: LibraryOutcome): String = outcome.label

/**
 * Reads f.value when the click happens, not when the lambda was built, so two edits in a row each
 * start from the latest filter; copy keeps every other field unchanged.
 */
private fun onOutcomeToggled(
    f: MutableState<LibraryFilter>,
    onChange: (LibraryFilter) -> Unit,
    outcome: LibraryOutcome,
) {
    set(
        onChange,
        f,
        f.value.copy(
            outcomes = f.value.outcomes.toggled(outcome),
        ),
    )
}

private fun kindLabel(kind: LibraryKind): String = kind.label

private fun onKindToggled(
    f: MutableState<LibraryFilter>,
    onChange: (LibraryFilter) -> Unit,
    kind: LibraryKind,
) {
    set(
        onChange,
        f,
        f.value.copy(
            kinds = f.value.kinds.toggled(kind),
        ),
    )
}

/**
 * For example, a length of 7 gives "7-pt".
 */
private fun lengthLabel(length: Int): String = "$length-pt"

private fun onLengthToggled(
    f: MutableState<LibraryFilter>,
    onChange: (LibraryFilter) -> Unit,
    length: Int,
) {
    set(
        onChange,
        f,
        f.value.copy(
            lengths = f.value.lengths.toggled(length),
        ),
    )
}

private fun gradeLabel(grade: String): String = grade

private fun onGradeToggled(
    f: MutableState<LibraryFilter>,
    onChange: (LibraryFilter) -> Unit,
    grade: String,
) {
    set(
        onChange,
        f,
        f.value.copy(
            grades = f.value.grades.toggled(grade),
        ),
    )
}

private fun opponentLabel(opponent: String): String = opponent

private fun onOpponentToggled(
    f: MutableState<LibraryFilter>,
    onChange: (LibraryFilter) -> Unit,
    opponent: String,
) {
    set(
        onChange,
        f,
        f.value.copy(
            opponents = f.value.opponents.toggled(opponent),
        ),
    )
}

/** "★" is U+2605 BLACK STAR. */
private fun favouritesLabel(checked: Boolean): String = "★ Favourites only"

/**
 * The new value is the negation of the stored flag, so two calls in a row restore the starting
 * state.
 */
private fun onFavouritesToggled(
    f: MutableState<LibraryFilter>,
    onChange: (LibraryFilter) -> Unit,
    checked: Boolean,
) {
    set(
        onChange,
        f,
        f.value.copy(
            favourites = !f.value.favourites,
        ),
    )
}

/**
 * A when over a Boolean that covers true and false is exhaustive, so no else branch is needed.
 */
private fun analyzedLabel(analyzed: Boolean): String = when (analyzed) {
    true  -> "Analyzed"
    false -> "Not analyzed"
}

// Choosing the already selected value clears the analysis filter.
private fun onAnalyzedToggled(
    f: MutableState<LibraryFilter>,
    onChange: (LibraryFilter) -> Unit,
    analyzed: Boolean,
) {
    set(
        onChange,
        f,
        f.value.copy(
            analyzed = when (f.value.analyzed) {
                // Worked cases: stored null and choosing false gives false; stored true and
                // choosing false gives false directly, without passing through null.
                analyzed -> null
                else     -> analyzed
            },
        ),
    )
}

private fun periodLabel(period: LibraryPeriod): String = period.label

/**
 * Unlike the toggles, choosing the period that is already set leaves it set.
 */
private fun onPeriodSelected(
    f: MutableState<LibraryFilter>,
    onChange: (LibraryFilter) -> Unit,
    period: LibraryPeriod,
) {
    set(
        onChange,
        f,
        f.value.copy(
            period = period,
        ),
    )
}
