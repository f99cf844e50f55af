/*
 * Shows the engine's search progress as a notice at the bottom of the screen and its running jobs
 * as spinners in the top corner. SearchOverlay reads engine.progress and keeps its own clock,
 * keyed to the search id, that ticks every 250 ms. It stays hidden for the first second. It then
 * shows a summary line and a progress bar, and once the search passes its limit it adds buttons
 * that call engine.stopSearch, onSettings or both. EngineIndicator reads engine.activity and draws
 * one spinner per job, coloured by kind. The queue count is drawn once, on the first background
 * spinner or on an extra spinner.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.engine.ActivityKind
import com.pellevan.backgammonplyground.engine.EngineService
import com.pellevan.backgammonplyground.engine.SearchProgress
import com.pellevan.backgammonplyground.engine.Waiting

import kotlinx.coroutines.delay

/** A search must outlast this before the notice appears; quick lookups never
 *  show it. */
private const val SHOW_AFTER_MS = 1000L

/**
 * One-line summary of a search: what it is doing, how far along it is when
 * the total is known, and the seconds elapsed.
 */
fun searchLine(p: SearchProgress, elapsedMs: Long): String {
    // An empty description falls back to a generic verb, so the line never starts with the
    // separator.
    val what = p.what.ifEmpty { "Searching" }
    // The count appears only when a positive total is known. For example, what "Rollout", done 3,
    // total 10 and elapsedMs 12400 give "Rollout: 3 of 10 · 12 s".
    val count = if (p.total > 0) ": ${p.done} of ${p.total}" else ""
    // Integer division truncates the seconds, so 2999 ms shows as "2 s".
    return "$what$count · ${elapsedMs / 1000} s"
}

/** Logs a tap on one of the notice's buttons together with the search line. */
private fun logTap(button: String, p: SearchProgress, elapsedMs: Long) {
    // The log line includes the same summary the user saw, so it records how far the search had
    // got when the button was tapped.
    AppLog.i("Search notice: $button (${searchLine(p, elapsedMs)})")
}

/**
 * Progress notice for the search in flight, drawn at the bottom over the
 * content. Past the search's time limit it offers Preferences, Keep waiting
 * and Stop.
 */
@Composable
fun SearchOverlay(engine: EngineService, onSettings: () -> Unit) {
    // A null progress means no search is in flight, and nothing is drawn.
    val progress by engine.progress.collectAsState()
    val p = progress ?: return

    // A ticking clock so the elapsed time and the time-limit test stay current.
    val now = remember(p.id) { mutableLongStateOf(System.nanoTime() / 1_000_000) }
    // A new search (new id) starts the question again.
    val waiting = remember(p.id) { mutableStateOf(false) }
    // The loop runs until the effect is cancelled. That happens when a new id restarts it, or when
    // progress turns null and the early return leaves this effect out of composition.
    LaunchedEffect(p.id) {
        while (true) {
            now.longValue = System.nanoTime() / 1_000_000
            delay(250)
        }
    }
    // This difference is the search's age only if p.startedAt uses the same millisecond base as
    // System.nanoTime() / 1_000_000. Reading now here makes every tick recompose.
    val elapsed = now.longValue - p.startedAt
    // The clock keeps ticking behind this return, so the notice appears on the first tick past the
    // threshold, up to 250 ms late.
    if (elapsed < SHOW_AFTER_MS) return // no notice this soon

    // The box fills the screen only to pin the notice to the bottom centre. The surface inside is
    // capped at 520 dp wide.
    Box(Modifier.fillMaxSize().padding(8.dp), contentAlignment = Alignment.BottomCenter) {
        Surface(
            modifier = Modifier.widthIn(max = 520.dp),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceVariant,
            tonalElevation = 6.dp,
            shadowElevation = 6.dp,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = searchLine(p, elapsed),
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The fill fraction is computed only when total is positive, which avoids dividing
                // by zero. Otherwise the bar runs without a fill level.
                if (p.total > 0) {
                    LinearProgressIndicator(
                        progress = { p.done.toFloat() / p.total },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }

                // Past the time limit the user chooses: open the preferences,
                // keep waiting, or stop and pick up what the search has found so far.
                if (elapsed >= p.limitMs && !waiting.value) {
                    // The limit is shown in whole seconds, so a limitMs of 1500 reads "1 s". The
                    // play and analysis wording depends only on p.waiting.
                    Text(
                        text = (if (p.waiting == Waiting.PLAY) {
                            "This search has run past the ${p.limitMs / 1000} s set for play."
                        } else {
                            "This analysis has run past the ${p.limitMs / 1000} s set for it."
                        }) + " Stop shows what it has so far, marked incomplete.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The search is stopped before navigating, so it does not keep running
                        // while the preferences are open.
                        TextButton(
                            onClick = {
                                logTap("Preferences", p, elapsed)
                                engine.stopSearch()
                                onSettings()
                            },
                            content = { Text("Preferences") },
                        )
                        // The flag is remembered per id, so this hides the question and buttons
                        // only for the current search. The progress line and bar stay visible.
                        TextButton(
                            onClick = {
                                logTap("Keep waiting", p, elapsed)
                                waiting.value = true
                            },
                            content = { Text("Keep waiting") },
                        )
                        // Only stopSearch is called here. The notice remains until engine.progress
                        // changes or becomes null.
                        TextButton(
                            onClick = {
                                logTap("Stop", p, elapsed)
                                engine.stopSearch()
                            },
                            content = { Text("Stop") },
                        )
                    }
                }
            }
        }
    }
}

// Per-kind spinner colours for the status corner: the theme's tertiary colour
// for play, white for the front analysis, and an amber tone for background
// evaluations.
val FrontSpinner = Color(0xFFFFFFFF)
val BackgroundSpinner = Color(0xFFF2C230)

/**
 * The corner status: one small spinner per running job in its kind's colour,
 * with the queue depth shown as a number on the first background one, or on
 * a spinner of its own when no background job is running.
 */
@Composable
fun EngineIndicator(engine: EngineService, queued: Int) {
    // Nothing is drawn when there are no jobs and no queued work.
    val jobs by engine.activity.collectAsState()
    if (jobs.isEmpty() && queued == 0) return
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One queue display at most: the first background spinner carries the
        // number.
        var numbered = false
        // The numbered flag is a plain local reset on every recomposition. That works because
        // forEach visits the jobs in order within one pass. For example, jobs PLAY, BACKGROUND,
        // BACKGROUND with queued 3 put "3" on the second spinner only.
        jobs.forEach { j ->
            val colour = when (j.kind) {
                ActivityKind.PLAY -> MaterialTheme.colorScheme.tertiary
                ActivityKind.ANALYSIS -> FrontSpinner
                ActivityKind.BACKGROUND -> BackgroundSpinner
            }
            Box(modifier = Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp), color = colour, strokeWidth = 2.dp)
                // The count sits on a background spinner because queued work is shown in the
                // background colour.
                if (j.kind == ActivityKind.BACKGROUND && !numbered && queued > 0) {
                    numbered = true
                    Text(text = queued.toString(), color = colour, fontSize = 14.sp, maxLines = 1)
                }
            }
        }
        // If no background job carried the number, an extra spinner holds it. For example, jobs
        // ANALYSIS with queued 2 add one background-coloured spinner showing "2".
        if (!numbered && queued > 0) {
            Box(modifier = Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp), color = BackgroundSpinner, strokeWidth = 2.dp)
                Text(text = queued.toString(), color = BackgroundSpinner, fontSize = 14.sp, maxLines = 1)
            }
        }
    }
}
