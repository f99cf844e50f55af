/*
 * Keeps the stored match ratings and saved decision records in step with the match history,
 * working only through the injected MatchDao. Ratings are rebuilt by replaying every finished
 * match in order. Saved records are stored as JSON strings in appJson form, so each one is
 * decoded, changed and encoded again. Marking, unmarking and saving a decision all find it by
 * match id, game number and decision index, and a move that is unmarked is classified again.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.Elo
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.Opponent
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.core.turned

class Repository(private val dao: MatchDao) {

    /**
     * Replays all finished matches from a 1500 rating with zero experience. Each counted match
     * adds its length to the experience passed to the next Elo.update.
     */
    suspend fun recomputeRatings() {
        var rating = 1500.0
        var experience = 0
        for (m in dao.finishedMatchesChronological()) {
            // Matches left out of stats or with no winner lose any stored ratings and do not move
            // the running rating.
            if (!m.inStats || m.winner == null) {
                if (m.eloBefore != null || m.eloAfter != null) dao.setRating(m.id, null, null)
                continue
            }
            val opp = Opponent.rating(m.cpuLevel)
            val after = Elo.update(rating, experience, opp, m.length, m.winner == 0)
            // Writes only when the stored before or after value differs, so running this again on
            // unchanged history writes nothing.
            if (m.eloBefore != rating || m.eloAfter != after) dao.setRating(m.id, rating, after)
            rating = after
            experience += m.length
        }
    }

    suspend fun clearBlunders() {
        dao.deleteAllBlunders()
    }

    /** Marks the analyses of every saved record obsolete in place; returns how many records changed. */
    suspend fun markBlundersObsolete(): Int {
        var n = 0
        // Records that fail to decode are skipped silently rather than aborting the whole pass.
        for (b in dao.blunders(false) + dao.blunders(true)) {
            val rec = runCatching { appJson.decodeFromString(DecisionRecord.serializer(), b.record) }
                .getOrNull() ?: continue
            val marked = rec.copy(
                checker = rec.checker?.markedObsolete(),
                cubeEval = rec.cubeEval?.markedObsolete(),
            )
            // Records whose analyses come back equal are neither rewritten nor counted.
            if (marked != rec) {
                dao.updateBlunder(b.copy(record = appJson.encodeToString(
                    DecisionRecord.serializer(), marked)))
                n++
            }
        }
        return n
    }

    /**
     * Marks a decision by its in-game position: a new entry, or switches an existing
     * entry for the same move to marked (error-based, never a blunder threshold).
     */
    suspend fun saveMarked(m: MatchState, index: Int) {
        val d = m.game.decisions.getOrNull(index) ?: return
        val rec = d.turned() ?: return
        // Scales the raw error by the factor for the match length, and a missing error counts as
        // zero. For example, an error of 0.05 with a factor of 1000 gives 50.
        val errorMp = (rec.error ?: 0f) * XgRules.errorFactor(m.rules.length)
        val json = appJson.encodeToString(DecisionRecord.serializer(), rec)
        val id = dao.insertBlunder(BlunderEntity(
            matchId = m.id, gameNumber = m.gameNumber,
            decisionIndex = index, playedAt = System.currentTimeMillis(),
            matchLength = m.rules.length, opponentKey = m.opponentKey,
            errorMp = errorMp, record = json, marked = true,
        ))
        // A non-positive id means a row for this move already exists. That row is then updated to
        // marked with the new error and record.
        if (id <= 0L) { // already existed for this move: switch keeps record + mark
            val existing = dao.blunderAt(m.id, m.gameNumber, index) ?: return
            dao.setMarkedBlunder(existing.id, errorMp, json)
        }
    }

    /** Unmark: drop a marked entry, then classify the move fresh. */
    suspend fun unmarkDecision(m: MatchState, index: Int, minError: Float) {
        val existing = dao.blunderAt(m.id, m.gameNumber, index)
        if (existing != null && existing.marked) dao.deleteBlunder(existing.id)
        // The decision is reclassified with an ERROR severity floor plus the caller's minError,
        // whether or not a marked entry was removed.
        saveIfBlunder(m, index, Severity.ERROR, minError)
    }

    /** Looks up the decision at [index] of the current game and passes it on with the match's details. */
    suspend fun saveIfBlunder(
        m: MatchState, index: Int,
        min: Severity = Severity.BLUNDER, minError: Float = 0f,
    ) {
        // An index outside the game's decisions does nothing.
        val d = m.game.decisions.getOrNull(index) ?: return
        saveIfBlunder(d, m.id, m.gameNumber, index, m.rules.length, m.opponentKey,
            min, minError = minError)
    }
}
