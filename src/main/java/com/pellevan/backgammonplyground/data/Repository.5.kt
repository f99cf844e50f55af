/*
 * Reads a match's stored games through the DAO and decodes their JSON with appJson; dropPending
 * writes cleared states back, while humanMistakes only adds them up.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.GameSummary
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class Repository(
    private val dao: MatchDao,
) {

    /** Clear the pending flag on every decision of a match's games, returning how many were cleared. */
    suspend fun dropPending(matchId: Long): Int {
        var cleared = 0
        games(matchId).forEach { (entity, state) ->
            val pending = state.decisions.count { it.pending }
            // Only games that have pending decisions are rewritten, so unchanged rows get no
            // update call.
            if (pending > 0) {
                val done = state.decisions.map { it.copy(pending = false) }
                val updated = state.copy(decisions = done)
                // The state is re-encoded into a copy of the entity, so the entity's other fields
                // keep their values.
                dao.updateGame(entity.copy(state = appJson.encodeToString(updated)))
            }
            // Games with 2 and 0 pending decisions give a total of 2.
            cleared += pending
        }
        return cleared
    }

    /** The human's total mistakes across a match and the number of the first game with any. */
    suspend fun humanMistakes(matchId: Long): Pair<Int, Int?> {
        val games = gameSummaries(matchId)
        // Each summary's performance list must have an entry at index 0.
        val total = games.sumOf { (_, s) -> s.performance[0].mistakes }
        // Takes the first game in DAO order that has any mistakes; this is null when the total is
        // zero.
        val factorGame = games
            .firstOrNull { (_, s) -> s.performance[0].mistakes > 0 }?.first?.number
        return total to factorGame
    }

    /** Games of a match with their decoded summaries; rows whose summary fails to decode are skipped. */
    suspend fun gameSummaries(matchId: Long): List<Pair<GameEntity, GameSummary>> =
        dao.games(matchId).mapNotNull { e ->
            runCatching { e to appJson.decodeFromString<GameSummary>(e.summary) }.getOrNull()
        }
}
