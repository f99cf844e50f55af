/*
 * Pairs a stored blunder row with its decision record and builds the set of label names lazily.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.Labels

data class SavedBlunder(
    val entity: BlunderEntity,
    val decision: DecisionRecord,
) {
    val labels: Set<String> by lazy {
        // Adds MARKED to the computed label names when the row is marked.
        Labels.of(decision, entity.matchLength, entity.opponent).mapTo(HashSet<String>()) { it.name }
            .also { if (entity.marked) it += "MARKED" }
    }
}
