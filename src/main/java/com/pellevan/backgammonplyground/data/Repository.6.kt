/*
 * Stores re-analysis results and runs bulk deletions and toggles through MatchDao, with raw SQL on
 * the writer connection for orphan cleanup. A re-analysed game has its JSON summary and state
 * rewritten, and then its match's per-player totals are rebuilt from every game summary. Changes
 * that affect statistics end by calling recomputeRatings.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.execSQL
import androidx.room.useWriterConnection
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.GameState
import com.pellevan.backgammonplyground.core.GameSummary
import com.pellevan.backgammonplyground.core.PerformanceTotals
import com.pellevan.backgammonplyground.core.Summaries
import com.pellevan.backgammonplyground.core.XgRules

class Repository(
    private val db: AppDatabase,
    private val dao: MatchDao,
) {

    // ──────────────────────────── Re-analysis ────────────────────────────
    suspend fun saveReanalyzedGame(e: GameEntity, g: GameState, matchLength: Int): GameEntity {
        val r = e.copy(
            summary = appJson.encodeToString(GameSummary.serializer(), Summaries.of(g, matchLength)),
            state   = appJson.encodeToString(GameState.serializer(), g),
        )
        dao.updateGame(r)
        // Refresh the parent match's performance totals unless its status is 0.
        val m = dao.match(e.matchId)
        if (m != null && m.status != 0) {
            // This read includes the summary written by updateGame above, so the update must
            // happen first or the totals would miss this game.
            val all = dao.games(m.id).map { appJson.decodeFromString(GameSummary.serializer(), it.summary) }
            // Each fold starts from empty totals, so a match with no games gets zero totals.
            // performance[0] feeds perf1 and performance[1] feeds perf2.
            dao.upsertMatch(m.copy(
                perf1 = appJson.encodeToString(PerformanceTotals.serializer(),
                    all.fold(PerformanceTotals()) { acc, s -> acc + s.performance[0] }),
                perf2 = appJson.encodeToString(PerformanceTotals.serializer(),
                    all.fold(PerformanceTotals()) { acc, s -> acc + s.performance[1] })))
        }
        return r
    }

    suspend fun saveReanalyzedBlunder(b: BlunderEntity, d: DecisionRecord): BlunderEntity {
        // The entity is returned so callers hold the scaled error rather than the raw one.
        val u = b.copy(
            decision = appJson.encodeToString(DecisionRecord.serializer(), d),
            // Missing errors count as zero; the error is scaled by the match length.
            error = (d.error ?: 0f) * XgRules.errorFactor(b.matchLength),
        )
        dao.updateBlunder(u)
        return u
    }

    // ──────────────────────────── Delete ────────────────────────────
    suspend fun deleteMatch(id: Long) { dao.deleteMatchWithGames(id) }

    suspend fun clearMatchHistory() {
        dao.deleteAllGames()
        dao.deleteFinishedMatches()
    }

    suspend fun clearGameRecords(olderThanDays: Int?) {
        // For 30 days the cutoff is now minus 2,592,000,000 ms, and the Long multiply avoids Int
        // overflow. A null argument passes Long.MAX_VALUE instead.
        val cutoff = olderThanDays?.let { System.currentTimeMillis() - it * 86_400_000L }
            ?: Long.MAX_VALUE
        dao.clearRecords(cutoff)
        db.useWriterConnection { tx ->
            tx.execSQL("DELETE FROM match_table  WHERE status = 0")
            tx.execSQL("DELETE FROM player_table WHERE id NOT IN (SELECT p1 FROM match_table UNION SELECT p2 FROM match_table)")
            tx.execSQL("DELETE FROM engine_table WHERE id NOT IN (SELECT engine_id FROM player_table WHERE type = 1)")
        }
    }

    suspend fun clearStatistics() { dao.excludeFinishedFromStats(); recomputeRatings() }

    // ──────────────────────────── Toggles ────────────────────────────
    suspend fun setFavourite(id: Long, favourite: Boolean) { dao.setFavourite(id, favourite) }
    /**
     * Ratings are recomputed after each toggle because inclusion changes which matches feed them.
     */
    suspend fun setInStats(id: Long, inStats: Boolean) { dao.setInStats(id, inStats); recomputeRatings() }
}
