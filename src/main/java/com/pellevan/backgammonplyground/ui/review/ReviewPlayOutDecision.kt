/*
 * Reanalyzes a single decision record with the engine named in the settings of the given review
 * state and returns the new record. It does not write to the review state or save anything; that
 * is left to the caller.
 */
package com.pellevan.backgammonplyground.ui.review

import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.Reanalysis
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.engine.Waiting

internal class ReviewPlayOutDecision(
    private val viewModel: ReviewViewModel,
    private val state: ReviewState,
    private val reanalysis: Reanalysis,
    private val record: DecisionRecord,
    private val match: MatchEntity,
) {
    suspend operator fun invoke(): DecisionRecord {
        // It uses the settings captured in the state passed at construction, not the view model's
        // current state, so a later settings change does not affect this run.
        return viewModel.app.engine.run(state.settings.analysisEngine, Waiting.ANALYSIS) {
            reanalysis.decision(record, match.length, match.jacoby)
        }
    }
}
