/*
 * Shows the quiz statistics screen. It loads every kept quiz answer from app.positions, converts
 * each one to a QuizAnswer and passes them to QuizStats.report with the folder links and the
 * position labels. The result is drawn as a total, a streak, tallies by kind, charts and lists of
 * the hardest folders and labels. The selected period is the key of the LaunchedEffect, so
 * changing it reloads everything. The window and byError states only change how the rolling series
 * is computed during composition. Until the first load ends, report is null and only a spinner is
 * shown.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.Labels
import com.pellevan.backgammonplyground.core.QuizAnswer
import com.pellevan.backgammonplyground.core.QuizStats
import com.pellevan.backgammonplyground.core.QuizStatsReport
import com.pellevan.backgammonplyground.core.QuizTally
import com.pellevan.backgammonplyground.ui.components.GroupedBarChart
import com.pellevan.backgammonplyground.ui.components.LineChart
import com.pellevan.backgammonplyground.ui.components.fmt
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale

/**
 * One formatter is shared by all chart labels. It prints the day and the short month in the
 * default locale, read when this file is initialised.
 */
private val dayFmt = SimpleDateFormat("d MMM", Locale.getDefault())

/**
 * A null rate shows a dash. Otherwise the fraction is scaled to a percent with no decimals, so
 * 0.734 passes 73.4 to fmt with 0 digits.
 */
private fun pct(r: Double?): String = if (r == null) "–" else "${fmt(r * 100, 0)}%"

/**
 * A tally with zero answers shows a dash instead of a rate. Otherwise it shows the percent and the
 * count, e.g. "73% of 15".
 */
private fun tallyText(t: QuizTally): String = if (t.answered == 0) "–" else "${pct(t.rate)} of ${t.answered}"

@Composable
fun QuizStatsBody(
    app: PlyGroundApp,
    onOpenFolder: (Long) -> Unit,
    onOpenLabel: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Changing this state restarts the LaunchedEffect below, which rebuilds the report for the new
    // period.
    var period by remember { mutableStateOf(Period.MONTH) }
    // Null means loading has not finished yet. The Column shows a spinner and returns early.
    var report by remember { mutableStateOf<QuizStatsReport?>(null) }
    // True only when no answers are kept at all, whatever period is selected.
    var empty by remember { mutableStateOf(false) }
    var answers by remember { mutableStateOf(emptyList<QuizAnswer>()) }
    // The number of answers in each rolling window. The chips below can only set it to 10, 20, 50
    // or 100.
    var window by remember { mutableStateOf(10) }
    var byError by remember { mutableStateOf(false) }
    // Runs on first composition and again whenever period changes. Changes to window or byError do
    // not reload the data.
    LaunchedEffect(period) {
        val all = app.positions.quizAnswers().map {
            // A stored verdict string that matches no enum name becomes NEUTRAL, so valueOf never
            // throws out of the effect.
            QuizAnswer(it.at, it.positionId, runCatching { QuizAnswer.Verdict.valueOf(it.verdict) }
                .getOrDefault(QuizAnswer.Verdict.NEUTRAL), it.error, it.cube, it.match)
        }
        // This is tested on all answers before the period filter. A period with no answers still
        // shows the chips instead of the "no answers" text.
        empty = all.isEmpty()
        // When days is 0 there is no lower bound. Otherwise, for 30 days, since is now minus
        // 2,592,000,000 ms. The Long literal keeps the multiplication in Long.
        val since = if (period.days == 0) 0L else System.currentTimeMillis() - period.days * 86_400_000L
        val links = app.positions.folderLinks()
        // A position linked to several folders gives one pair per folder.
        val folders = links.map { it.positionId to it.name }
        // Pairs each position id with its labels so the report can group answers by label.
        val labels = app.positions.positions(null).map { it.id to it.labels }
        val r = QuizStats.report(
            all,
            folders,
            since,
            folderIds = links.associate { it.name to it.categoryId },
            labels = labels,
        )
        // Chart list: the answers kept in this period, oldest first.
        answers = all.filter { it.at >= since }.sortedBy { it.at }
        // Assigned after answers, so when the spinner goes away the rolling list already covers
        // the same period as the report.
        report = r
    }
    val r = report
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Column is inline, so this return leaves QuizStatsBody itself and nothing below is
        // composed.
        if (r == null) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return
        }
        if (empty) {
            Text(
                "No answers kept yet. Quiz your positions and they show up here " +
                    "(Quiz a friend is not counted).",
            )
            return
        }

        // One chip per Period entry. Tapping one sets period, which triggers the reload.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Period.entries.forEach { p ->
                FilterChip(selected = period == p, onClick = { period = p }, label = { Text(p.label) })
            }
        }

        val t = r.total
        Text(
            pct(t.rate),
            style = MaterialTheme.typography.displaySmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "right of ${t.answered} answers · ${t.right} right · ${t.wrong} wrong · " +
                "${t.neutral} neutral",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Only a streak of exactly 1 is singular, e.g. "1 day (best 4)" but "0 days (best 4)".
        Row2("Streak", "${r.streak} day${if (r.streak == 1) "" else "s"} (best ${r.bestStreak})")
        val err = r.averageError
        Row2("Average equity lost per answer", err?.let { fmt(it, 3) } ?: "–")

        Row2("Checker plays", tallyText(r.checker))
        Row2("Cube decisions", tallyText(r.cube))
        Row2("Match positions", tallyText(r.match))
        Row2("Unlimited positions", tallyText(r.money))

        // Right rate over time: one point per day with answers.
        val series = r.days.filter { it.tally.answered > 0 }
        // A line needs at least two days with answers. A single day is only shown in the bar chart
        // below.
        if (series.size >= 2) {
            Text("Right per day", modifier = Modifier.padding(top = 10.dp), style = MaterialTheme.typography.titleSmall)
            // Only the latest 60 answered days are plotted. Each epoch day is turned into local
            // midnight in milliseconds so SimpleDateFormat can label it.
            val shown = series.takeLast(60)
            LineChart(
                values = shown.map { (it.tally.rate ?: 0.0) * 100 },
                labels = shown.map {
                    "${dayFmt.format(Date(LocalDate.ofEpochDay(it.day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()))} · ${it.tally.answered} answers"
                },
                valueFormat = { "${fmt(it, 0)}%" },
            )
        }

        // Rolling average over windows of the last N answers: right rate or
        // average error.
        if (answers.size >= 10) {
            // Reached only when the period holds at least 10 answers, the smallest window offered.
            Text("Rolling average", modifier = Modifier.padding(top = 10.dp), style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(10, 20, 50, 100).forEach { n ->
                    FilterChip(selected = window == n, onClick = { window = n }, label = { Text("Last $n") })
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(selected = !byError, onClick = { byError = false }, label = {
                    Text(
                        "Right rate",
                    )
                })
                FilterChip(selected = byError, onClick = { byError = true }, label = { Text("Average error") })
            }
            // Each pair holds an index into the sorted answers list and a value. At most the last
            // 200 points are kept, and the index is used later to look up each point's date.
            val rolling = (if (byError) QuizStats.rollingError(answers, window) else QuizStats.rolling(answers, window)).takeLast(200)
            // With fewer than two rolling points there is no line to draw, so a hint naming the
            // window size is shown instead.
            if (rolling.size >= 2) {
                // Error values are multiplied by 1000 to read in mEq, and rates by 100 to read as
                // percent. Only the rate chart is capped at 100.
                LineChart(
                    values = rolling.map { if (byError) it.second * 1000 else it.second * 100 },
                    labels = rolling.map { "Answer ${it.first + 1} · ${dayFmt.format(Date(answers[it.first].at))}" },
                    valueFormat = { if (byError) "${fmt(it, 1)} mEq" else "${fmt(it, 0)}%" },
                    floorAt = 0.0,
                    ceilingAt = if (byError) null else 100.0,
                )
            } else {
                androidx.compose.material3.Text(
                    "Needs more than $window answers in this period.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Activity: answers per day, the last 14 days with answers.
        if (series.isNotEmpty()) {
            Text("Answers per day", modifier = Modifier.padding(top = 10.dp), style = MaterialTheme.typography.titleSmall)
            // Bars cover the last 14 days that had answers, not the last 14 calendar days, so gaps
            // between days are skipped.
            val shown = series.takeLast(14)
            GroupedBarChart(
                groups = shown.map { dayFmt.format(Date(LocalDate.ofEpochDay(it.day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())) },
                series = listOf("Answers" to shown.map { it.tally.answered.toDouble() }),
                valueFormat = { fmt(it, 0) },
            )
        }

        // The order and the three-answer minimum come from the report. Only the first 8 folders
        // are listed.
        if (r.folders.isNotEmpty()) {
            Text("Hardest folders", modifier = Modifier.padding(top = 10.dp), style = MaterialTheme.typography.titleSmall)
            Text(
                "Lowest right-rate first; folders with at least 3 answers.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // A folder without an id is still listed but cannot be tapped. Only a non-null id
            // reaches onOpenFolder.
            r.folders.take(8).forEach { f ->
                Row(
                    Modifier.fillMaxWidth().clickable(enabled = f.id != null) { f.id?.let(onOpenFolder) }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(f.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Text(tallyText(f.tally), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        if (r.labels.isNotEmpty()) {
            Text("Hardest labels", modifier = Modifier.padding(top = 10.dp), style = MaterialTheme.typography.titleSmall)
            Text(
                "Lowest right-rate first; labels with at least 3 answers. In library: " +
                    "how many positions carry the label. Quiz: how the answers to them went. " +
                    "Tap a label to see its positions.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Shows the first 10 labels. Tapping passes the raw label to onOpenLabel, while the
            // text shows it formatted by Labels.title.
            r.labels.take(10).forEach { l ->
                Row(
                    Modifier.fillMaxWidth().clickable { onOpenLabel(l.label) }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(Labels.title(l.label), style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "in library: ${l.inLibrary}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text("quiz: ${tallyText(l.tally)}", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/**
 * Draws a two-column row: the label takes the spare width on the left and the value is drawn in
 * medium weight at the right edge.
 */
@Composable
private fun Row2(label: String, value: String) {
    androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(value, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
    }
}
