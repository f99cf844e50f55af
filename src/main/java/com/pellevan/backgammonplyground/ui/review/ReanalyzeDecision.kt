/*
 * Re-analyzes one decision record by running the request's chosen engine on the app engine and
 * returning the record that comes back.
 */
package com.pellevan.backgammonplyground.ui.review

import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.Reanalysis
import com.pellevan.backgammonplyground.data.MatchEntity

/** Re-analyze one decision with the engine chosen in the request. */
internal suspend fun ReanalyzeDecision(
    viewModel: ReviewViewModel,
    r: ReanalyzeRequest,
    re: Reanalysis,
    d: DecisionRecord,
    match: MatchEntity
): DecisionRecord {
    val engine = viewModel.app.engine
    return engine.run(r.engine) {
        // The match's length and Jacoby flag go in, so the decision is scored under that match's
        // rules.
        re.decision(d, match.length, match.jacoby)
    }
}
