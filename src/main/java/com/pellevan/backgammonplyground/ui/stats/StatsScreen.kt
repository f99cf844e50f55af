/*
 * The statistics window: the results of play (matches, games, gammons, money points), each side's
 * performance with its mistake badges, the dice, the Elo rating and the PR history, filtered by
 * match type and period; or, in quiz mode, the quiz statistics. Reports come from StatsViewModel
 * and QuizStatsBody; this file only lays them out.
 */
package com.pellevan.backgammonplyground.ui.stats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.AutoLabel
import com.pellevan.backgammonplyground.core.DiceTotals
import com.pellevan.backgammonplyground.core.Elo
import com.pellevan.backgammonplyground.core.PerformanceTotals
import com.pellevan.backgammonplyground.data.MatchTypeFilter
import com.pellevan.backgammonplyground.data.PeriodFilter
import com.pellevan.backgammonplyground.data.StatsReport
import com.pellevan.backgammonplyground.ui.components.LineChart
import com.pellevan.backgammonplyground.ui.components.fmt
import com.pellevan.backgammonplyground.ui.positions.QuizStatsBody
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Play statistics from [vm], or the quiz statistics when [quiz]; [onOpenFolder] opens a folder of
 * My positions and [onOpenMistakeBadge] the saved errors of a mistake label.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StatsScreen(
    vm: StatsViewModel,
    app: PlyGroundApp,
    quiz: Boolean,
    onOpenFolder: (Long) -> Unit,
    onOpenMistakeBadge: (String) -> Unit,
) {
    // Keyed on quiz, so a new quiz argument resets the shown tab; otherwise the chips switch it
    // locally.
    var quizShown by remember(quiz) { mutableStateOf(quiz) }
    // Lets the label callback run the folder lookup, which may create the folder, outside the
    // click.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        FlowRow(Modifier.padding(start = 16.dp, top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(!quizShown, { quizShown = false }, label = { Text("Play") })
            FilterChip(quizShown, { quizShown = true }, label = { Text("Quiz") })
        }
        if (quizShown) {
            // A label opens the folder linked to it.
            QuizStatsBody(app, onOpenFolder, { label ->
                scope.launch { app.positions.linkedFolder(setOf(label), create = true)?.let(onOpenFolder) }
            })
        } else {
            PlayStats(vm, onOpenMistakeBadge)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PlayStats(vm: StatsViewModel, onOpenMistakeBadge: (String) -> Unit) {
    // Filter chips call vm.load with a changed copy of the current filter; report is null until a
    // load delivers.
    val st by vm.state.collectAsState()
    // Which PR series the history chart shows; it lives only in this composition and starts at the
    // total.
    var pr by remember { mutableStateOf(PrKind.TOTAL) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Both chip groups share one row; each tap replaces one part of the filter and keeps
            // the other.
            MatchTypeFilter.entries.forEach { t ->
                FilterChip(st.filter.type == t, { vm.load(st.filter.copy(type = t)) }, label = { Text(t.label) })
            }
            PeriodFilter.entries.forEach { p ->
                FilterChip(st.filter.period == p, { vm.load(st.filter.copy(period = p)) }, label = { Text(p.label) })
            }
        }
        val r = st.report
        // Shows a spinner in place of every section until a report exists; the filter chips above
        // stay usable.
        if (r == null) { CircularProgressIndicator(); return@Column }
        // With nothing played the sections below still render, with dashes and zeros.
        if (r.gamesPlayed == 0 && r.matchesPlayed == 0) Text("No games in this selection yet.")

        Title("Results")
        // share gives, for example, "3 of 5 (60%)", or a dash when no match was played.
        Row2("Matches won", share(r.matchesWon, r.matchesPlayed))
        Row2("Games won", share(r.gamesWon, r.gamesPlayed))
        Row2("Gammons won / lost", "${r.gammonsWon} / ${r.gammonsLost}")
        Row2("Backgammons won / lost", "${r.backgammonsWon} / ${r.backgammonsLost}")
        // Shown only when there were unlimited games, which also keeps the per-game division from
        // dividing by zero.
        if (r.moneyGames > 0) {
            val net = r.moneyPointsWon - r.moneyPointsLost
            Row2("Unlimited games", "${r.moneyGames}")
            Row2("Points won / lost", "${r.moneyPointsWon} / ${r.moneyPointsLost}")
            // Net points over games: 12 won and 7 lost in 10 games shows 0.50.
            Row2("Points per game", fmt(net.toDouble() / r.moneyGames, 2))
        }

        Title("Performance")
        Performance("You", r.human, onOpenMistakeBadge)
        // No badge callback for the computer, so its chips show but are disabled.
        Performance("Computer", r.cpu, null)
        r.njErrorRate?.let { Row2("Your error per 1000 moves", fmt(it, 1)) }

        // The heading needs a roll on either side; Dice returns early for a side with no rolls.
        if (r.humanDice.rolls + r.cpuDice.rolls > 0) Title("Dice")
        Dice("You", r.humanDice)
        Dice("Computer", r.cpuDice)

        Title("Rating")
        // The rating is rounded to a whole number, with the title that Elo gives for it.
        Row2("Elo", "${fmt(r.elo, 0)} (${Elo.title(r.elo)})")
        Row2("Experience", "${r.experience} match points")
        // The chart needs at least two points; each x label is the short date of that entry.
        if (r.eloHistory.size >= 2) LineChart(
            values = r.eloHistory.map { it.second },
            labels = r.eloHistory.map { day(it.first) },
            valueFormat = { fmt(it, 0) },
        )

        // Takes the series picked by the chips and drops entries where it is null, so checker or
        // cube PR can have fewer points than the total.
        val points = r.prHistory.mapNotNull { p ->
            when (pr) {
                PrKind.TOTAL -> p.pr
                PrKind.CHECKER -> p.checkerPr
                PrKind.CUBE -> p.cubePr
            }?.let { p.time to it }
        }
        Title("PR history")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PrKind.entries.forEach { k -> FilterChip(pr == k, { pr = k }, label = { Text(k.label) }) }
        }
        // With fewer than two usable points the hint takes the chart's place; the axis is floored
        // at zero.
        if (points.size >= 2) LineChart(
            values = points.map { it.second },
            labels = points.map { day(it.first) },
            valueFormat = { fmt(it, 1) },
            floorAt = 0.0,
        ) else Text("Needs two finished matches with analysis.", style = MaterialTheme.typography.bodySmall)
    }
}

/** One side's performance; its mistake badges open those errors when [onBadge] is given. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Performance(side: String, p: PerformanceTotals, onBadge: ((String) -> Unit)?) {
    Text(side, style = MaterialTheme.typography.titleSmall)
    // pr shows one decimal, or a dash for a missing value.
    Row2("PR (checker / cube)", "${pr(p.pr)} (${pr(p.checkerPr)} / ${pr(p.cubePr)})")
    Row2("Decisions", "${p.decisions} (${p.checkerDecisions} checker, ${p.cubeDecisions} cube)")
    // Shown only with rolls: luck 1.2 over 40 rolls shows 0.030.
    if (p.rolls > 0) Row2("Luck per roll", fmt(p.luck / p.rolls, 3))
    // Errors and blunders each add up their checker, double and take counts.
    val errors = p.checkerErrors + p.doubleErrors + p.takeErrors
    val blunders = p.checkerBlunders + p.doubleBlunders + p.takeBlunders
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each chip passes the label's enum name to onBadge. It is disabled without a callback or
        // when its count is zero.
        listOf(AutoLabel.ERROR to errors, AutoLabel.BLUNDER to blunders).forEach { (label, n) ->
            AssistChip(onClick = { onBadge?.invoke(label.name) }, enabled = onBadge != null && n > 0,
                label = { Text("${label.title}: $n") })
        }
    }
}

@Composable
private fun Dice(side: String, d: DiceTotals) {
    // Returns before any division when this side has no rolls.
    if (d.rolls == 0) return
    // Doubles share against the expected one in six: 12 doubles in 60 rolls shows 20.0%.
    Row2("$side: rolls, doubles", "${d.rolls}, ${d.doubles} (${fmt(100.0 * d.doubles / d.rolls, 1)}%, expected 16.7%)")
    // Average pips per roll: 490 pips over 60 rolls shows 8.17.
    Row2("$side: pips per roll", "${fmt(d.pips.toDouble() / d.rolls, 2)} (expected 8.17)")
}

@Composable
private fun Title(text: String) =
    Text(text, Modifier.padding(top = 10.dp), style = MaterialTheme.typography.titleMedium)

@Composable
private fun Row2(label: String, value: String) =
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The label takes the remaining width, so the values line up at the right edge.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(value, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
    }

/** "3 of 5 (60%)", or a dash for none. */
private fun share(n: Int, of: Int): String = if (of == 0) "–" else "$n of $of (${fmt(100.0 * n / of, 0)}%)"

private fun pr(v: Double?): String = v?.let { fmt(it, 1) } ?: "–"

/**
 * Short date style in the default locale, built from epoch milliseconds.
 */
private fun day(t: Long): String = DateFormat.getDateInstance(DateFormat.SHORT).format(Date(t))
