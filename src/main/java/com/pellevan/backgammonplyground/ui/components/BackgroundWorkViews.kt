/*
 * Shows the engine's background work in Compose as a Data-and-help list with Stop buttons and as a
 * chip at the top of the screen. Both composables collect `app.work.items`, and the list also
 * collects the engine's activity and search progress, so they recompose whenever those flows emit.
 * `workLine` turns one `WorkItem` into text, and `WorkRow` draws a spinner, that text and an
 * optional Stop button. Every Stop goes back through `app.work` or `app.engine`, and the only
 * local state is a ticking clock.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.engine.ActivityKind
import com.pellevan.backgammonplyground.engine.BackgroundWork
import com.pellevan.backgammonplyground.engine.WorkItem
import com.pellevan.backgammonplyground.engine.WorkKind
import kotlinx.coroutines.delay

/** One line of a background job's progress: the noun depends on the job's kind. */
fun workLine(w: WorkItem): String {
    // The `when` is used as a value and has no else branch, so a new `WorkKind` will not compile
    // until it gets a noun here.
    val unit = when (w.kind) {
        WorkKind.MATCH, WorkKind.REANALYSIS -> "decisions"
        WorkKind.SET, WorkKind.QUIZ -> "positions"
        WorkKind.DEEP_DIVE -> "versions"
    }
    // The total appears only once some work is done. With total 40 and 12 left this gives "12
    // decisions left of 40", but with 40 left out of 40 the suffix is dropped.
    val of = if (w.total > w.left) " of ${w.total}" else ""
    // The estimate is added only when the item has one, and `BackgroundWork.eta` formats it.
    val eta = w.etaMs?.let { ", ${BackgroundWork.eta(it)}" } ?: ""
    return "${w.label}: ${w.left} $unit left$of$eta"
}

/** Data and help's "being analyzed now" list: the running search, every queue
 *  job and every loose engine activity, each with a Stop where one is possible. */
@Composable
fun AnalysisNowSection(app: PlyGroundApp) {
    val items by app.work.items.collectAsState()
    val activity by app.engine.activity.collectAsState()
    val progress by app.engine.progress.collectAsState()
    // Milliseconds come from the monotonic `nanoTime`, and the loop below refreshes them every 500
    // ms. This makes the search row's elapsed time advance even when none of the flows emit. The
    // effect is keyed on `Unit`, so it starts once and is cancelled when the section leaves
    // composition.
    var now by remember { mutableLongStateOf(System.nanoTime() / 1_000_000) }
    LaunchedEffect(Unit) {
        while (true) {
            now = System.nanoTime() / 1_000_000
            delay(500)
        }
    }
    Column(
        Modifier.fillMaxWidth().padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Being analyzed now", style = MaterialTheme.typography.titleSmall)
        if (now < 0L) return@Column
        // `sortedBy` is stable, so jobs group by their kind's order in the enum and jobs of the
        // same kind keep the map's order.
        val jobs = items.values.sortedBy { it.kind.ordinal }
        // Activities the queue did not start: background ones always, others
        // only while no search is in progress.
        val p = progress
        val loose = activity.filter { !it.owned && (it.kind == ActivityKind.BACKGROUND || p == null) }
        if (jobs.isEmpty() && p == null && loose.isEmpty()) {
            Text("Nothing being analyzed.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        } else {
            if (p != null) {
                // The search row's elapsed time is the ticking clock minus `p.startedAt`.
                val s = searchLine(p, now - p.startedAt)
                WorkRow(s) {
                    AppLog.i("Data and help: Stop on the search \"${p.what}\"")
                    app.engine.stopSearch()
                }
            }
            for (w in jobs) {
                val s = workLine(w) +
                    if (w.kind == WorkKind.MATCH && app.engine.gpuWithBackground) " \u00b7 GPU" else ""
                WorkRow(s) {
                    AppLog.i("Data and help: Stop on \"${w.label}\" (${w.left} left)")
                    w.stop()
                }
            }
            for (a in loose) {
                val s = "${a.what}" +
                    if (a.engine == null) " (waiting its turn)" else ""
                // An activity with no engine is still waiting, so it gets a null `onStop` and
                // `WorkRow` draws no Stop button for it.
                WorkRow(s, onStop = a.engine?.let { { app.engine.stopActivity(a) } })
            }
            // "Stop all" appears only when more than one row is shown. For example, a running
            // search plus one queue job counts as 2.
            if (jobs.size + loose.size + (if (p != null) 1 else 0) > 1) Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top,
            ) {
                // Stops every queue job, every loose match, AND any running search.
                TextButton({
                    // The loose activities are taken from this composition's filtered list, so a
                    // loose activity that is hidden while a search runs is not stopped here.
                    app.work.stopAll()
                    for (a in loose) app.engine.stopActivity(a)
                    app.engine.stopSearch()
                }) { Text("Stop all") }
            }
        }
    }
}

@Composable
private fun WorkRow(text: String, onStop: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            Modifier.size(18.dp), BackgroundSpinner, strokeWidth = 2.dp,
        )
        Text(text, Modifier.weight(1f).padding(start = 10.dp),
            style = MaterialTheme.typography.bodyMedium)
        // Rows for waiting activities pass null and get no Stop button.
        if (onStop != null) TextButton(onStop) { Text("Stop") }
    }
}

/** A chip at the top of the screen while match work runs off the game screen:
 *  decisions left across the matches, the estimate when every match has one,
 *  and whether the GPU is in use. Tapping it calls [onOpen]. */
@Composable
fun BackgroundMatchLabel(app: PlyGroundApp, onGame: Boolean, onOpen: () -> Unit) {
    val items by app.work.items.collectAsState()
    val jobs = items.values
        .filter { it.kind == WorkKind.MATCH }
    // Log each change in the label's visibility.
    val shown = !onGame && jobs.isNotEmpty()
    // Keyed on `shown`, the effect runs on first composition and again only when visibility flips.
    // This logs transitions rather than every recomposition.
    LaunchedEffect(shown) {
        if (shown) AppLog.i("Top label shown: ${jobs.joinToString { workLine(it) }}, GPU ${app.engine.gpuWithBackground}") else AppLog.i("Top label hidden")
    }
    // The early return comes after the effect, so the effect stays in composition and can log the
    // change to hidden.
    if (!shown) return
    val left = jobs.sumOf { it.left }
    // The sum is kept only when every match job has an estimate. With 3 jobs and 2 estimates,
    // `etaMs` is null and no estimate is shown.
    val etaMs = jobs.mapNotNull { it.etaMs }.takeIf { it.size == jobs.size }?.sum()
    val head = when {
        // The head reads "Analyzing your match" only for a single job whose label is exactly "Your
        // match".
        jobs.size == 1 && jobs[0].label == "Your match" -> "Analyzing your match"
        jobs.size > 1 -> "Analyzing ${jobs.size} matches"
        else -> "Analyzing a match"
    }
    val eta = etaMs?.let { ", ${BackgroundWork.eta(it)}" } ?: ""
    val gpu = if (app.engine.gpuWithBackground) " \u00b7 GPU" else ""
    Box(Modifier.fillMaxWidth().statusBarsPadding().padding(top = 2.dp),
        contentAlignment = Alignment.TopCenter) {
        Surface(
            Modifier.widthIn(max = 520.dp).clickable(onClick = onOpen),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.secondaryContainer,
            tonalElevation = 2.dp,
        ) {
            Text(
                "$head: $left decisions left$eta$gpu",
                Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
