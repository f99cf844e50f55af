/*
 * Saves backgammon decision records as blunder rows when they qualify, and updates a marked row at
 * the same position in place. It can report each saved row, with its turned record, to an optional
 * suspend callback; while that callback is null, rows are still written but nothing is reported.
 * Deletion goes through either the sync DAO or the match DAO.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.Blunders
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.core.turned

class Repository(private val db: AppDatabase, private val dao: MatchDao) {

    private var onNewBlunder: (suspend (SavedBlunder) -> Unit)? = null

    private var fileMarked: (suspend () -> Boolean)? = null

    /** Save `d` as a blunder when it belongs to the requested side and is severe enough.
     *  A marked blunder already stored at the same position is updated in place instead;
     *  it is reported to [onNewBlunder] only when [fileMarked] says so. A new blunder is
     *  stored when it passes `Blunders.isBlunder` and its match-scaled error is not below
     *  `minError`, and it is reported once it has a valid id. */
    suspend fun saveIfBlunder(
        d: DecisionRecord,
        matchId: Long,
        gameNumber: Int,
        index: Int,
        matchLength: Int,
        opponentKey: String,
        min: Severity,
        opponent: Boolean = false,
        minError: Float = 0f,
    ) {
        // With opponent false only player 0's decisions pass; with opponent true only decisions of
        // other players pass.
        if (opponent == (d.player == 0)) return
        // The turned record is the one stored and reported, never `d` itself.
        val rec = turned(d)
        val existing = dao.blunderAt(matchId, gameNumber, index)
        if (existing != null && existing.marked) {
            // A marked row whose new record has no error is left as it was.
            val error = rec.error ?: return
            val stored = error * XgRules.errorFactor(matchLength)
            val storedJson = appJson.encodeToString(DecisionRecord.serializer(), rec)
            dao.setMarkedBlunder(existing.id, stored, storedJson)
            if (fileMarked?.invoke() == true) {
                onNewBlunder?.invoke(
                    SavedBlunder(
                        existing.copy(errorEquifactor = stored, recordJson = storedJson),
                        rec
                    )
                )
            }
            return
        }
        val error = rec.error ?: return
        val effectiveError = error * XgRules.errorFactor(matchLength)
        if (!Blunders.isBlunder(rec, effectiveError, min)) return

        // With the default of 0, this rejects only negative scaled errors.
        if (effectiveError < minError) return

        val entity = BlunderEntity(
            matchId = matchId,
            gameNumber = gameNumber,
            decisionIndex = index,
            timestampMs = System.currentTimeMillis(),
            matchLength = matchLength,
            opponent = opponentKey,
            errorEquifactor = effectiveError,
            recordJson = appJson.encodeToString(DecisionRecord.serializer(), rec),
            isOpponent = opponent,
        )
        val id = dao.insertBlunder(entity)
        // A non-positive id counts as no insert, so nothing is reported.
        if (id <= 0) return

        onNewBlunder?.invoke(SavedBlunder(entity.copy(id = id), rec))
    }

    /** Drop each of the given blunders through the sync DAO. */
    suspend fun trimBlunders(ids: Collection<Long>) {
        ids.forEach { db.sync().dropBlunder(it) }
    }

    /** Delete blunders by id in chunks of 500. */
    suspend fun removeBlunders(ids: Collection<Long>) {
        // For example, 1200 ids make three calls of 500, 500 and 200, and an empty collection
        // makes none.
        ids.chunked(500).forEach { dao.deleteBlunders(it) }
    }
}
