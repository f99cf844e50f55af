/*
 * Holds the review screen's state as one immutable snapshot, with derived values computed from the
 * blunder at `index`.
 */
package com.pellevan.backgammonplyground.ui.review

import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.data.SavedBlunder
import com.pellevan.backgammonplyground.data.Settings

data class BlunderState(
    val loading: Boolean = true,
    val blunders: List<SavedBlunder> = emptyList(),
    val index: Int = 0,
    val candidate: Int? = null,
    val view: ReviewView = ReviewView.ARROWS,
    val settings: Settings = Settings(),
    val analyzing: Boolean = false,
    val message: String? = null,
    val marked: Boolean = false,
) {
    /**
     * `getOrNull` gives `null` for an empty list or an out-of-range index instead of throwing.
     */
    val current: SavedBlunder? get() = blunders.getOrNull(index)
    /**
     * With no current blunder, severity is computed from an error of `0f`.
     */
    val severity: Severity get() = XgRules.severity(current?.entity?.error ?: 0f)
    val factor: Float get() = XgRules.errorFactor(current?.entity?.matchLength ?: 0)
}
