/*
 * Shows a compact error pill for one saved blunder.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.data.SavedBlunder
import com.pellevan.backgammonplyground.ui.components.ErrorPill
import com.pellevan.backgammonplyground.ui.components.errText

internal class BlunderErrorPill(
    private val blunder: SavedBlunder,
) {
    @Composable
    fun Pill() {
        // The text is the negated error divided by the match-length factor, so an error of 0.05
        // with a factor of 0.5 gives -0.1. Severity is judged from the raw, unscaled error.
        ErrorPill(
            text = errText(-blunder.entity.error / XgRules.errorFactor(blunder.entity.matchLength)),
            severity = XgRules.severity(blunder.entity.error),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
