/*
 * Closes out matches on top of a MatchDao and reads their results back. finishMatch loads the
 * stored match and its game summaries, totals each seat's performance, then stamps the end time,
 * status, score and winner. It may also re-rate the human from the history of rated matches before
 * saving. Only after the upsert does it fire onMatchFinished and then call enforceLibraryLimit.
 * matchOver and blundersOf read back the saved status and the decoded blunder records.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.Elo
import com.pellevan.backgammonplyground.core.GameSummary
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.PerformanceTotals
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class Repository(private val dao: MatchDao) {

    /** Called with the id of each match once its outcome has been saved. */
    var onMatchFinished: (suspend (Long) -> Unit)? = null

    /** Record the outcome once a match ends. A match with no recorded games is deleted instead.
     *  The rating is only updated when [m] was completed, has a fixed length, has a winner and
     *  counts toward Stats. */
    suspend fun finishMatch(m: MatchState, abandoned: Boolean = false) {
        // A match missing from storage is skipped silently, so neither the callback nor
        // enforceLibraryLimit runs.
        val row = dao.match(m.id) ?: return
        val summaries = dao.games(m.id).map { appJson.decodeFromString<GameSummary>(it.summary) }
        if (summaries.isEmpty()) { // no games recorded — nothing worth keeping
            dao.deleteMatch(m.id)
            return
        }
        // Each game's performance list is indexed by seat, with index 0 summed as the human and
        // index 1 as the CPU.
        val human = summaries.fold(PerformanceTotals()) { acc, g -> acc + g.performance[0] }
        val cpu = summaries.fold(PerformanceTotals()) { acc, g -> acc + g.performance[1] }
        // Status 1 marks a completed match and 2 an abandoned one, and matchOver treats any
        // nonzero status as over.
        val recorded = if (abandoned) 2 else 1

        var finished = row.copy(
            ended = System.currentTimeMillis(), status = recorded,
            scoreHuman = m.score[0], scoreCpu = m.score[1], winnerSeat = m.winner,
            humanTotals = appJson.encodeToString(human), cpuTotals = appJson.encodeToString(cpu)
        )

        // Re-rate only a completed match with a fixed length and a winner that counts toward Stats.
        if (!abandoned && m.rules.length > 0 && m.winner != null && row.inStats) {
            val history = dao.ratedMatchesChronological()
            // The human starts from 1500 when no rated match exists, and otherwise from the latest
            // rated match's eloAfter.
            val ratingBefore = history.lastOrNull()?.eloAfter ?: 1500.0
            // Experience is the summed length of past rated matches, so three 5-point matches give
            // 15.
            val experience = history.sumOf { it.length }
            val cpuRating = Elo.cpuRating(m.cpuLevel, m.mistakes)
            // The comparison m.winner == 0 tells Elo.update whether the human won.
            val ratingAfter = Elo.update(ratingBefore, experience, cpuRating, m.rules.length, m.winner == 0)
            finished = finished.copy(eloBefore = ratingBefore, eloAfter = ratingAfter)
        }
        // The row is saved before the callback, so listeners can see the finished match.
        dao.upsertMatch(finished)
        onMatchFinished?.invoke(m.id)
        enforceLibraryLimit()
    }

    /** True once a match has been finalised, or when it no longer exists. */
    suspend fun matchOver(id: Long): Boolean = dao.match(id)?.let { it.status != 0 } ?: true

    /** A match's human blunders, decoded. Blunders the user has marked are only included when
     *  [marked] is set; rows that fail to decode are skipped. */
    suspend fun blundersOf(matchId: Long, marked: Boolean = false): List<SavedBlunder> =
        dao.blundersOfMatch(matchId)
            .filter { !it.opponent && (marked || !it.marked) }
            .mapNotNull { row ->
                runCatching { SavedBlunder(row, appJson.decodeFromString<DecisionRecord>(row.record)) }.getOrNull()
            }
}
