/*
 * Saves the picked deep-dive versions as a new position set, stores the dive's setup under the set
 * id, attaches each version's analysis to its card, then posts a saved status and calls done.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.PositionSeries
import com.pellevan.backgammonplyground.data.PositionSetsRepository
import kotlinx.coroutines.flow.update

/** Save the chosen versions as a named position set (with each one's analysis attached). */
suspend fun DeepDiveViewModel.saveDeepDive(picked: List<Int>, name: String, st: DeepDiveState, done: () -> Unit) {
    // Items keep the order of picked, so index k below matches the k-th card.
    val items = picked.map { PositionSeries.Item(st.versions[it].position, true) }
    val setId = app.sets.create(name, items, false, "", "", 0)
    DiveSave.write(setId, DiveSave.of(st))
    val ids = app.sets.positionIds(setId)
    picked.forEachIndexed { k, vIdx ->                           // attach the analysis to each card
        val an = st.results.getOrNull(vIdx)?.analysis ?: return@forEachIndexed
        val pid = ids.getOrNull(k) ?: return@forEachIndexed
        app.sets.setAnalysis(PositionSetsRepository.cardId(pid), an)
    }
    AppLog.i("Deep dive: saved ${picked.size} versions as set $setId")
    _state.update { it.copy(
        status = "Saved ${picked.size} positions: Match Library → Sets.", justSaved = true,
    ) }
    done()
}
