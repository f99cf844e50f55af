/*
 * Runs one coroutine loop that keeps choosing the version of the base position most in need of
 * analysis, analyses it and writes the result into one state flow. Settings are read once per run.
 * Each pass rebuilds the mode from the latest snapshot: compare, staged initial passes, or plain.
 * Each pass also refreshes a background work item that can stop the run. When no work is left,
 * best plays not yet followed may fill the free tracked slots and restart the run through ensure.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.DeepDive
import com.pellevan.backgammonplyground.core.MoveNotation
import com.pellevan.backgammonplyground.core.PositionIds
import com.pellevan.backgammonplyground.engine.EngineLabel
import com.pellevan.backgammonplyground.engine.WorkItem
import com.pellevan.backgammonplyground.engine.WorkKind
import com.pellevan.backgammonplyground.ui.positions.searchedDeeply
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Holds the deep dive: the base position, its versions and their results. */
class DeepDiveViewModel : ViewModel() {
  private val _state = MutableStateFlow(DeepDiveState())
  val state: StateFlow<DeepDiveState> = _state
  /**
   * Only one run is kept here; ensure checks it, so at most one loop is active.
   */
  private var job: Job? = null

  /** Starts working through the versions unless a run is already active. */
  private fun ensure() {
    if (job?.isActive == true) return
    _state.update { it.copy(running = true) }
    job = viewModelScope.launch {
      // Read once per run, so settings changed mid-run only apply after the next ensure.
      val s = app.settings.settings.first()
      // Limits the follow after the initial pass to once per run.
      var followed = false
      while (true) {
        // Follows the best moves on its own, once the initial pass has analysed everything.
        if (s.deepDiveAutoBest && s.deepDiveInitial > 0 && !followed) {
          // Fires once every version has a result with an analysis and at least one result is
          // still below the final stage, Int.MAX_VALUE.
          val first = _state.value
          if (first.versions.isNotEmpty() && first.results.size == first.versions.size &&
            first.results.all { it?.analysis != null } &&
            first.results.any { (it?.stage ?: Int.MAX_VALUE) < Int.MAX_VALUE }
          ) {
            followed = true
            val best = first.missingBest()
            // Free slots are the null tracked entries; zip pairs them with best plays in order, so
            // 3 best plays and 2 slots follow only the first 2.
            val slots = first.tracked.indices.filter { first.tracked[it] == null }
            if (best.isNotEmpty() && slots.isNotEmpty()) {
              AppLog.i("Deep dive: after the initial pass, following " +
                best.take(slots.size).joinToString { first.playText(it.first) })
              _state.update { st ->
                val on = st.tracked.toMutableList()
                slots.zip(best).forEach { (k, b) -> on[k] = DeepDive.Tracked.Play(b.first) }
                withLosses(st.copy(tracked = on))
              }
            }
          }
        }
        val snap = _state.value
        // Overrides held in the state win over settings; chosen is true for a match (matchLength >
        // 0) and picks the match depths.
        val engine = snap.engine ?: s.analysisEngine
        val chosen = snap.base.setup.matchLength > 0
        val checkerDepth = snap.checkerDepth ?: s.checkerDepth(chosen)
        val cubeDepth = snap.cubeDepth ?: s.cubeDepth(chosen)
        // Compare applies only to checker positions; otherwise a positive deepDiveInitial splits
        // work into stages, and stages is the count of checker stages.
        val mode = when {
          s.deepDiveCompare && snap.base.isChecker() -> Mode(compare = true)
          s.deepDiveInitial > 0 -> {
            val (checker, cube) = stagesFor(s.deepDiveInitial, checkerDepth, cubeDepth, snap.base.isChecker())
            Mode(stages = checker.size, checker = checker, cube = cube)
          }
          else -> Mode()
        }
        // A candidate with no analysis gets stage -1 for ordering; when needsWork accepts no
        // version, break ends the loop.
        val version = VersionResult.order(
          snap.versions.indices.filter { needsWork(snap, it, mode) },
          { i -> snap.results.getOrNull(i)?.takeIf { it.analysis != null }?.stage ?: -1 },
          snap::gapOf,
        ).firstOrNull() ?: break
        if (snap.results.getOrNull(version)?.analysis != null)
          AppLog.i("Deep dive: next ${snap.versions[version].label}, closeness " +
            (snap.gapOf(version)?.let { "%.3f".format(Locale.US, it) } ?: "none") +
            (if (snap.base.isChecker()) "" else " (${snap.cubeView.name})"))
        val v = snap.versions[version]
        val played = legalIn(snap, version)
        val todo = snap.versions.indices.count { needsWork(snap, it, mode) }
        val prior = snap.results.getOrNull(version)
        // The prior stage is passed only when the prior result holds an analysis, so a failed
        // result starts over.
        val stage = VersionResult.nextStage(prior?.analysis?.let { prior.stage }, mode.stages, mode.compare)
        // Shown as the checker phase and an expected version count.
        val phase = if (stage >= mode.stages) null else mode.checker[stage].label()
        val expected = if (phase == null) todo else snap.versions.indices.count { i ->
          needsWork(snap, i, mode) &&
            (snap.results.getOrNull(i)?.analysis == null || snap.results[i]!!.stage < stage)
        }
        _state.update {
          // passDone restarts at 0 whenever the phase label changes.
          it.copy(passLabel = phase, passDone = if (it.passLabel != phase) 0 else it.passDone,
            passExpected = expected)
        }
        // Listed as background work, from where it can be stopped.
        app.work.put(WorkItem("deepdive", WorkKind.DEEP_DIVE, "Deep dive",
          todo, maxOf(todo, snap.versions.size)) {
          AppLog.i("Deep dive stopped from Data and help")
          stop()
        })
        val result = try {
          val keep = played.filterIsInstance<DeepDive.Tracked.Play>().map { it.move }
          val analysis = withContext(EngineLabel("Deep dive: version ${v.label}", true)) {
            analyse(mode, v, keep, s, stage.takeIf { stage < mode.stages }, prior, checkerDepth, cubeDepth, engine)
          }
          // Tries grow only on a final, non-compare run, by one per played entry; a play finished
          // twice reaches 2.
          val finished = stage == Int.MAX_VALUE && !mode.compare
          val tries = (prior?.tries ?: emptyMap()).toMutableMap()
          if (finished) for (m in played) tries[m] = (tries[m] ?: 0) + 1
          // Logs the followed plays still not searched deeply after the final stage.
          if (finished) analysis.checker?.also { resp ->
            val shallow = played.filterIsInstance<DeepDive.Tracked.Play>()
              .filter { !searchedDeeply(v.position, resp, it.move) }
            if (shallow.isNotEmpty()) AppLog.i("Deep dive: version ${v.label} still shallow after ${tries[shallow[0]]} tries: " +
              shallow.joinToString { MoveNotation.format(v.position.board, 0, it.move) } +
              " (${PositionIds.toXgid(v.position.setup)}, ${analysis.label})")
          }
          VersionResult(analysis, tries, stage = stage)
        } catch (e: Exception) { if (e is CancellationException) throw e
          AppLog.error("Deep dive: version ${v.label} failed", e)
          VersionResult(failed = true) }
        _state.update {
          val list = it.results.toMutableList()
          // The list may have changed during the suspended analysis, so an index past its end is
          // not written.
          if (version < list.size) list[version] = result
          withLosses(it.copy(results = list, passDone = it.passDone + 1))
        }
      }
      // Done: clear the pass label.
      _state.update { it.copy(passLabel = null) }
      app.work.remove("deepdive"); AppLog.i("Deep dive: ${_state.value.versions.size} versions done")
      // Read again here, so the final follow uses the current setting, not the one from the start
      // of the run.
      if (app.settings.settings.first().deepDiveAutoBest) {
        val best = _state.value.missingBest()
        val slots = _state.value.tracked.indices.filter { _state.value.tracked[it] == null }
        if (best.isNotEmpty() && slots.isNotEmpty()) {
          AppLog.i("Deep dive: following the best plays not followed: " +
            best.take(slots.size).joinToString { "${_state.value.playText(it.first)} (${it.second})" })
          _state.update { st ->
            val on = st.tracked.toMutableList()
            slots.zip(best).forEach { (v, b) -> on[v] = DeepDive.Tracked.Play(b.first) }
            withLosses(st.copy(tracked = on, passDone = 0))
          }
          // Starts a new run for the newly followed plays.
          _state.update { it.copy(running = false) }
          // The job being cleared is this still-active coroutine; without clearing it, ensure
          // would see it active and return.
          job = null
          ensure()
          // Returns so this old run does not set running to false after the new run has started.
          return@launch
        }
      }
      // Done: no longer running.
      _state.update { it.copy(running = false) }
    }
  }

}
