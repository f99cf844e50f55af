/*
 * Computes quiz statistics from answer lists: sliding-window series of error and correct rate,
 * plus a period report. `report` keeps only answers at or after `since`. It groups them by
 * zone-local day, by folder and label through the position-keyed maps, and by position for misses,
 * and tallies each group with `tally`. Streaks are the exception: they use every answer's day, so
 * a short period never cuts a streak. No state is kept between calls.
 */
package com.pellevan.backgammonplyground.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Pure quiz statistics, derived wholly from [QuizAnswer]s. `report` buckets
 * answers into days by the given zone. NEUTRAL answers count in `answered` but
 * never in `right`; match and non-match play are tallied separately.
 */
object QuizStats {
    /** Rolling mean of the answer error: element k averages the [window] answers
     *  ending at (and including) answer k. Empty until [window] answers exist.
     *  Lower is better. */
    fun rollingError(answers: List<QuizAnswer>, window: Int): List<Pair<Int, Double>> {
        // A non-positive window would divide by zero or index before the list start, so it yields
        // an empty list, as does a list shorter than the window.
        if (window <= 0 || answers.size < window) return emptyList()
        // The first window seeds the sum; each later step adds the entering error and drops the
        // leaving one, so one pass suffices. E.g. errors 1,3,5 with window 2 give (1, 2.0) then
        // (2, 4.0).
        var sum = answers.take(window).sumOf { it.error.toDouble() }
        val out = ArrayList<Pair<Int, Double>>(answers.size - window + 1)
        out += (window - 1) to sum / window
        for (k in window until answers.size) {
            sum += answers[k].error - answers[k - window].error
            out += k to sum / window
        }
        return out
    }

    /** Rolling correct rate: each element pairs the index of the last answer in
     *  the window with the fraction of the [window] answers ending there (and
     *  including it) that were RIGHT. Empty until [window] answers exist. */
    fun rolling(answers: List<QuizAnswer>, window: Int): List<Pair<Int, Double>> {
        if (window <= 0 || answers.size < window) return emptyList()
        var right = 0
        // Counts RIGHT in the first window; the loop then slides it one answer at a time. E.g.
        // verdicts RIGHT, WRONG, RIGHT with window 2 give (1, 0.5) then (2, 0.5).
        for (k in 0 until window) if (answers[k].verdict == QuizAnswer.Verdict.RIGHT) right++
        val out = ArrayList<Pair<Int, Double>>(answers.size - window + 1)
        out += (window - 1) to right.toDouble() / window
        for (k in window until answers.size) {
            if (answers[k].verdict == QuizAnswer.Verdict.RIGHT) right++
            if (answers[k - window].verdict == QuizAnswer.Verdict.RIGHT) right--
            out += k to right.toDouble() / window
        }
        return out
    }
    /** Folders below this many qualifying answers are noise, not a weakness. */
    const val MIN_FOLDER = 3
    /**
     * Caps how many positions the most-missed list keeps.
     */
    const val MISSED_SHOWN = 10

    private fun tally(a: List<QuizAnswer>) =
        QuizTally(
            a.size,
            a.count { it.verdict == QuizAnswer.Verdict.RIGHT },
            a.count { it.verdict == QuizAnswer.Verdict.NEUTRAL },
        )

    /**
     * Uses the zone's calendar day, so an answer just after local midnight lands on the new local
     * day rather than the UTC one.
     */
    private fun dayOf(at: Long, zone: ZoneId): Long =
        Instant.ofEpochMilli(at).atZone(zone).toLocalDate().toEpochDay()

    /**
     * @param all      every quiz answer ever logged
     * @param folders  positionId -> folder name, for all folder associations
     * @param labels   positionId -> label set per position
     * @param since    inclusive lower bound on detail (day split + folder / label /
     *                 miss rankings) for the current period; [all] is still scored
     *                 for the cumulative streaks
     * @param folderIds folder name -> folder id
     */
    fun report(
        all: List<QuizAnswer>,
        folders: List<Pair<Long, String>>,
        since: Long,
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
        folderIds: Map<String, Long> = emptyMap(),
        labels: List<Pair<Long, Set<String>>> = emptyList(),
    ): QuizStatsReport {
        // Trend and id labels are not ranked or counted.
        fun shown(k: String) = !Labels.isTrend(k) && !Labels.isId(k)

        val a = all.filter { it.at >= since }

        val days = a.groupBy { dayOf(it.at, zone) }
            .toSortedMap()
            .map { (d, v) -> QuizDay(d, tally(v)) }

        // Folder detail follows the period so the weak-folder list matches the
        // headline rate.
        val byFolder = folders.groupBy({ it.first }, { it.second })
        // Each answer fans out to one pair per folder holding its position, so a position in two
        // folders counts in both, and a position in no folder is dropped. A null rate sorts as
        // 1.0, behind any weaker rate; ties put more answers first.
        val weakest = a
            .flatMap { ans -> (byFolder[ans.positionId] ?: emptyList()).map { it to ans } }
            .groupBy({ it.first }, { it.second })
            .map { (name, v) -> QuizFolderStat(name, tally(v), folderIds[name]) }
            .filter { it.tally.answered >= MIN_FOLDER }
            .sortedWith(compareBy<QuizFolderStat> { it.tally.rate ?: 1.0 }.thenByDescending { it.tally.answered })

        // Only WRONG counts as missed, not NEUTRAL; ties put fewer answers first, so 2 misses in 2
        // answers ranks above 2 in 5.
        val mostMissed = a.groupBy { it.positionId }
            .map { (pos, v) ->
                QuizMissed(pos, v.count { it.verdict == QuizAnswer.Verdict.WRONG }, v.size)
            }
            .filter { it.missed > 0 }
            .sortedWith(compareByDescending<QuizMissed> { it.missed }.thenBy { it.answered })
            .take(MISSED_SHOWN)

        // Label detail follows the period (matches the headline rate); "in library"
        // is not period-bound — it counts the label over all given positions.
        val byPosition = labels.toMap()
        // Counts, for each shown label, the label entries carrying it, whether or not the position
        // was ever answered.
        val inLibrary = labels.flatMap { (_, ls) -> ls.filter(::shown) }
            .groupingBy { it }.eachCount()
        val weakestLabels = a
            .flatMap { ans -> (byPosition[ans.positionId] ?: emptySet()).filter(::shown).map { it to ans } }
            .groupBy({ it.first }, { it.second })
            .map { (name, v) -> QuizLabelStat(name, tally(v), inLibrary[name] ?: 0) }
            .filter { it.tally.answered >= MIN_FOLDER }
            .sortedWith(compareBy<QuizLabelStat> { it.tally.rate ?: 1.0 }.thenByDescending { it.tally.answered })

        // Takes days from `all`, not the period, and computes today in the same zone so both sides
        // use one day numbering.
        val (streak, bestStreak) = streaks(
            all.map { dayOf(it.at, zone) }.toSortedSet(),
            today = LocalDate.ofInstant(Instant.ofEpochMilli(now), zone).toEpochDay(),
        )

        // Argument order is overall, non-cube, cube, match, non-match; the mean error is null for
        // an empty period instead of NaN.
        return QuizStatsReport(
            tally(a),
            tally(a.filter { !it.cube }),
            tally(a.filter { it.cube }),
            tally(a.filter { it.match }),
            tally(a.filter { !it.match }),
            if (a.isNotEmpty()) a.map { it.error.toDouble() }.average() else null,
            days,
            streak,
            bestStreak,
            weakest,
            mostMissed,
            weakestLabels,
        )
    }

    /** (current streak, best streak) over the given epoch days. The current
     *  streak counts back from today, or from yesterday if today has no answers yet.
     *  Day arithmetic stays in Long epoch-day space. */
    fun streaks(days: Set<Long>, today: Long): Pair<Int, Int> {
        if (days.isEmpty()) return 0 to 0
        var best = 0
        var run = 0
        var prev: Long? = null
        for (d in days.sorted()) {
            // A gap resets the run to 1; e.g. days 5, 6, 8 give runs 1, 2, 1 and best 2.
            run = if (prev != null && d == prev + 1) run + 1 else 1
            best = maxOf(best, run)
            prev = d
        }
        var cur = 0
        // E.g. days {8, 9}: today 10 gives 2, and today 11 gives 0, since neither 11 nor 10 is in
        // the set.
        var day = if (today in days) today else today - 1
        while (day in days) { cur++; day-- }
        return cur to best
    }

}
