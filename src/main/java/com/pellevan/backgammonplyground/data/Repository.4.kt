/*
 * Reads stored matches and games through the DAO and decodes each game's JSON record or summary
 * with appJson, silently skipping rows that fail to decode. The match report combines counts over
 * all games with totals over only the readable summaries. markForAnalysis decodes games, flags
 * qualifying decisions and writes each changed record back through the DAO.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.GameState
import com.pellevan.backgammonplyground.core.GameSummary
import com.pellevan.backgammonplyground.core.PerformanceTotals

class Repository(private val dao: MatchDao) {
    /**
     * Builds a match report: game count, wins per side, performance totals
     * per side summed over the games' readable summaries, and the match's
     * Elo before and after, if the match is stored.
     */
    suspend fun matchReport(matchId: Long): MatchReport {
        val games = dao.games(matchId)
        // Unreadable summaries are dropped, so performance totals can cover fewer games than the
        // count and win tallies.
        val summaries = games.mapNotNull {
            runCatching { appJson.decodeFromString<GameSummary>(it.summary) }.getOrNull()
        }
        val entity = dao.match(matchId)
        return MatchReport(
            games.size,
            listOf(games.count { it.winner == 0 }, games.count { it.winner == 1 }),
            summaries.fold(PerformanceTotals()) { acc, s -> acc.plus(s.performance[0]) },
            summaries.fold(PerformanceTotals()) { acc, s -> acc.plus(s.performance[1]) },
            entity?.eloBefore,
            entity?.eloAfter,
        )
    }

    suspend fun history(): List<MatchEntity> = dao.history()

    /**
     * Games whose record fails to decode are left out, so this list can be shorter than the DAO's.
     */
    suspend fun games(matchId: Long): List<Pair<GameEntity, GameState>> =
        dao.games(matchId).mapNotNull { e ->
            runCatching { e to appJson.decodeFromString<GameState>(e.record) }.getOrNull()
        }

    suspend fun match(id: Long): MatchEntity? = dao.match(id)

    suspend fun savedGame(matchId: Long, number: Int): Pair<GameEntity, GameState>? {
        val e = dao.game(matchId, number) ?: return null
        // Returns null both when no such game exists and when its record cannot be decoded.
        return runCatching { e to appJson.decodeFromString<GameState>(e.record) }.getOrNull()
    }

    /** Every saved game that has decisions awaiting analysis. */
    suspend fun gamesWithPending(): List<GameKey> = dao.gamesWithPending()

    /**
     * Flags a match's games for analysis: every decision that is not automatic,
     * not already pending and has neither a checker nor a cube evaluation is
     * marked pending. Player 0's decisions always qualify, the other player's
     * only when [cpu] is set. Returns the keys of the games that gained
     * pending decisions.
     */
    suspend fun markForAnalysis(matchId: Long, cpu: Boolean): List<GameKey> {
        val touched = mutableListOf<GameKey>()
        // Undecodable games are never flagged.
        games(matchId).forEach { (e, g) ->
            var changed = false
            val decisions = g.decisions.map { d ->
                if (!d.auto && !d.pending && d.checker == null && d.cubeEval == null &&
                    (cpu || d.player == 0)
                ) {
                    changed = true
                    d.copy(pending = true)
                } else d
            }
            // Only changed games are written, so repeating the call on the same match returns an
            // empty list once everything is pending.
            if (changed) {
                // The rest of the entity is kept; only the encoded record is replaced.
                dao.updateGame(e.copy(record = appJson.encodeToString(g.copy(decisions = decisions))))
                touched += GameKey(matchId, e.number)
            }
        }
        return touched
    }
}
