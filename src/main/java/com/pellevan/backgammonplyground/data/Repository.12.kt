package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.DiceTotals
import com.pellevan.backgammonplyground.core.GameSummary
import com.pellevan.backgammonplyground.core.PerformanceTotals
import com.pellevan.backgammonplyground.core.WinType
import kotlinx.serialization.decodeFromString

/**
 * Holds no state besides the dao, so each call rereads every match and summary row and builds the
 * report from scratch.
 */
class Repository(private val dao: MatchDao) {

    /** Returns whether a match participates in statistics under the active filter. */
    private fun statsIncluded(filter: StatsFilter, m: MatchEntity): Boolean {
        if (!m.inStats) return false
        // A length of 0 marks a money session: MATCHES drops those, MONEY keeps only those, and
        // any other filter type keeps both.
        if (filter.type == MatchTypeFilter.MATCHES && m.length == 0) return false
        if (filter.type == MatchTypeFilter.MONEY && m.length != 0) return false
        return true
    }

    /**
     * Computes aggregate player statistics for the requested filter.
     *
     * Game counts, money results, performance and dice totals come from the per-game summaries.
     * Match counts and PR points come from the finished match rows, and the Elo history from
     * the rated matches.
     * @param filter Period and match-type selection.
     * @return Aggregate statistics.
     */
    suspend fun stats(filter: StatsFilter): StatsReport {
        // Turns the period into a millisecond cutoff, for example 7 days gives now minus
        // 604,800,000 ms; a null day count means no cutoff.
        val since = filter.period.days?.let { System.currentTimeMillis() - it * 24L * 3600L * 1000L }
        // Indexed by id so each game summary can find its match; summaries whose match row is
        // absent are skipped.
        val matches = dao.allMatches().associateBy { it.id }

        var gamesPlayed = 0; var gamesWon = 0
        var gammonsWon = 0; var gammonsLost = 0; var bgWon = 0; var bgLost = 0
        var moneyGames = 0; var moneyWon = 0; var moneyLost = 0
        var human = PerformanceTotals(); var cpu = PerformanceTotals()
        var humanDice = DiceTotals(); var cpuDice = DiceTotals()

        for (g in dao.allGameSummaries()) {
            val m = matches[g.matchId] ?: continue
            if (!statsIncluded(filter, m)) continue
            if (since != null && g.finishedAt < since) continue
            // A summary whose JSON fails to decode is skipped and not counted in gamesPlayed.
            val s = runCatching { appJson.decodeFromString<GameSummary>(g.summary) }.getOrNull() ?: continue
            // Player index 0 is the human throughout: winner 0 counts as a win, and performance[0]
            // and dice[0] feed the human totals.
            gamesPlayed++
            if (s.result.winner == 0) gamesWon++
            when (s.result.type) {
                WinType.GAMMON -> if (s.result.winner == 0) gammonsWon++ else gammonsLost++
                WinType.BACKGAMMON -> if (s.result.winner == 0) bgWon++ else bgLost++
                WinType.SINGLE -> {}
            }
            if (m.length == 0) {
                moneyGames++
                if (s.result.winner == 0) moneyWon += s.result.points else moneyLost += s.result.points
            }
            // Each summary must carry at least two performance and dice entries, or indexing
            // throws and the whole call fails.
            human += s.performance[0]; cpu += s.performance[1]
            humanDice += s.dice[0]; cpuDice += s.dice[1]
        }

        // Completed matches counted under the filter, ordered by finish time.
        val finishedCounted = matches.values
            .filter { it.status == 1 && statsIncluded(filter, it) }
            .filter { since == null || (it.finishedAt ?: 0L) >= since }
            .sortedBy { it.finishedAt ?: 0L }
        // Money sessions stay in finishedCounted but are excluded from both match counts here.
        val matchesCounted = finishedCounted.count { it.length > 0 }
        val matchesWon = finishedCounted.count { it.length > 0 && it.winner == 0 }
        // Money sessions can still add PR points, tagged with length 0. A point exists only when
        // the stored performance decodes and has a pr, and it uses the start time when finishedAt
        // is null.
        val prHistory = finishedCounted.mapNotNull { m ->
            val p = m.humanPerformance?.let { runCatching { appJson.decodeFromString<PerformanceTotals>(it) }.getOrNull() }
            val pr = p?.pr
            if (p != null && pr != null) {
                PrPoint((m.finishedAt ?: m.startedAt), pr, p.checkerPr, p.cubePr, m.length)
            } else {
                null
            }
        }

        // Elo history from rated matches that carry a rating after the match.
        val rated = dao.ratedMatchesChronological().filter { it.eloAfter != null }
        // The non-null assertion holds because the filter above drops rows with no eloAfter.
        val eloHistory = rated.map { ((it.finishedAt ?: it.startedAt) to it.eloAfter!!) }
        // Takes the last entry in the dao's order, or 1500.0 when there are no rated matches.
        val eloCurrent = eloHistory.lastOrNull()?.second ?: 1500.0
        // Sums match lengths, not the number of rated matches.
        val eloRatedMatches = rated.sumOf { it.length }

        return StatsReport(
            matchesCounted, matchesWon,
            gamesPlayed, gamesWon, gammonsWon, gammonsLost, bgWon, bgLost,
            moneyGames, moneyWon, moneyLost, human, cpu, humanDice, cpuDice,
            eloCurrent, eloHistory, eloRatedMatches, prHistory,
        )
    }

}
