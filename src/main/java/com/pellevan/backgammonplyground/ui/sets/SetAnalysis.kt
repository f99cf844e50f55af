/*
 * Runs set analysis one position at a time on a single coroutine launched in the app scope, and
 * reports progress to flows and to the app's background-work tracker. add feeds the queue and
 * starts the worker when none is running. work pulls items until the queue is empty and calls
 * analyzePosition for each, then marks the item finished and republishes. publish builds both the
 * progress map and the tracker items from the queue, so it runs after every queue change.
 */
package com.pellevan.backgammonplyground.ui.sets

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.data.PositionSetsRepository
import com.pellevan.backgammonplyground.data.appJson
import com.pellevan.backgammonplyground.engine.BackgroundWork
import com.pellevan.backgammonplyground.engine.EngineLabel
import com.pellevan.backgammonplyground.engine.WorkItem
import com.pellevan.backgammonplyground.engine.WorkKind
import com.pellevan.backgammonplyground.ui.positions.analyzeInBackground
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * The app-wide runner for analyzing a set in the background. It owns ONE worker so a set
 * analyzes one position at a time. Live progress is published in [progress] for every set,
 * overall progress in [done], and every running set is mirrored into [BackgroundWork] so it is
 * visible from anywhere (Data and help). Stopping a set stops a running analysis.
 */
class SetAnalysis(private val app: PlyGroundApp) {

    private val queue = SetQueue()
    /**
     * Null when no worker runs. add sets it and work clears it, both under this object's lock.
     */
    private var job: Job? = null

    private val _progress = MutableStateFlow<Map<Long, SetProgress>>(emptyMap())

    /** Live progress, keyed by set id. */
    val progress: StateFlow<Map<Long, SetProgress>> = _progress.asStateFlow()

    private val _done = MutableStateFlow(0)

    /** Positions analyzed this session, all sets. */
    val done: StateFlow<Int> = _done.asStateFlow()

    // Rolling average of wall-clock analysis time, for the tracker's time estimate.
    private var avgMs = 0.0
    /**
     * Counts timed positions. The tracker shows an estimate only once this reaches 3.
     */
    private var timed = 0

    // Set names, cached so tracker work items are readable.
    private val names = HashMap<Long, String>()

    /** Adds a set's positions to the queue and starts the worker if needed. Serialized so two
     *  calls back-to-back do not both decide to start it. */
    @Synchronized
    fun add(setId: Long, positionIds: List<Long>) {
        if (queue.add(setId, positionIds) == 0) return
        publish()
        // This check runs under the lock, so back-to-back adds launch at most one worker.
        if (job == null) job = app.appScope.launch { work() }
    }

    /** Stops a set — a running one drops from the progress and the tracker. */
    @Synchronized
    fun stop(setId: Long) {
        queue.stop(setId)
        publish()
    }

    /** Pushes the queue to the UI flows and mirrors it into the background-work tracker:
     *  one item per running set, removed when it stops or finishes. */
    private fun publish() {
        val p = queue.progress()
        _progress.value = p
        val shown = app.work.items.value.keys
            .filter { it.startsWith("set-") }
        // Removes tracker items whose set id is no longer in the progress map, such as a set
        // stopped since the last publish. Keys whose suffix does not parse as a number are removed
        // too.
        shown.filter { it.removePrefix("set-").toLongOrNull() !in p }
            .forEach { app.work.remove(it) }
        for ((id, sp) in p) {
            // A set with nothing left is removed instead of shown, so finished sets vanish from
            // the tracker.
            if (sp.left <= 0) {
                app.work.remove("set-$id")
                continue
            }
            // etaMs is the rolling average times the positions left, e.g. avgMs 2000 with 5 left
            // gives 10000. It is null until three timings exist.
            app.work.put(
                WorkItem(
                    key = "set-$id",
                    kind = WorkKind.SET,
                    label = "Set “${names[id] ?: "…"}”",
                    left = sp.left,
                    total = sp.total,
                    etaMs = if (timed >= 3) (avgMs * sp.left).toLong() else null,
                    stop = {
                        AppLog.i("Set analysis of set $id stopped from Data and help (${sp.left} left)")
                        stop(id)
                    },
                ),
            )
        }
    }

    private suspend fun work() {
        while (true) {
            // Taking the next item and clearing job happen in one locked step. An add that races
            // with a drained queue either finds its items picked up here or sees job null and
            // launches a new worker.
            val item = synchronized(this) { queue.next().also { if (it == null) job = null } }
                ?: return
            val (id, setId) = item
            try {
                analyzePosition(id, setId)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the worker stops. Other failures are only logged,
                // and the loop moves on.
                throw e
            } catch (e: Exception) {
                AppLog.error("Set analysis of position $id failed", e)
            }
            // Reached after success and after a logged failure alike, so a failed position counts
            // as done and is not retried.
            synchronized(this) {
                queue.finished(id)
                publish()
            }
            _done.update { it + 1 }
        }
    }

    private suspend fun analyzePosition(id: Long, setId: Long) {
        // A missing position returns quietly, and work still counts it.
        val position = app.sets.position(id) ?: return
        val settings = app.settings.settings.first()
        val t0 = System.nanoTime() / 1_000_000
        // The name is fetched once per set. publish then reruns so the tracker title replaces the
        // placeholder.
        if (synchronized(this) { setId !in names }) {
            val name = app.sets.set(setId)?.name ?: "Set"
            synchronized(this) {
                names[setId] = name
                publish()
            }
        }
        // Unreadable or absent stored JSON becomes null, which leaves the extra move list empty.
        val played = position.played?.let { runCatching { appJson.decodeFromString<MyAnswer>(it) }.getOrNull() }
        val analysis = withContext(EngineLabel("Set analysis: position $id", true)) {
            analyzeInBackground(
                app,
                StudyPosition.stored(position.xgid, position.doubled, position.beavers),
                settings,
                listOfNotNull(played?.move),
            )
        } ?: return // the engine gave no analysis, so nothing is stored or timed
        app.sets.setAnalysis(PositionSetsRepository.cardId(id), analysis)
        val ms = System.nanoTime() / 1_000_000 - t0
        // Exponential average: the first timing is taken as is, and later ones weigh 20%. For
        // example, an average of 1000 followed by a 2000 ms run gives 1200.
        avgMs = if (timed == 0) ms.toDouble() else avgMs * 0.8 + ms * 0.2
        timed++
        AppLog.i("Set analysis: position $id of set $setId in $ms ms: ${analysis.label}")
    }
}
