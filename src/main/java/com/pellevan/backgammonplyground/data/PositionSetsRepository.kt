/*
 * Stores named sets of study positions and rebuilds each stored position in the same SavedPosition
 * card shape used for other saved positions. create writes a set row with numbered position rows,
 * and cards reads them back as cards. setAnalysis, setLast and markAllObsolete write results onto
 * single position rows. Analysis and answers are kept as JSON strings through appJson, encoded on
 * write and decoded leniently on read. Cards carry negated position ids, so any card id must go
 * through positionId before a row is touched.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.PositionSeries
import com.pellevan.backgammonplyground.core.StudyPosition
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * CRUD for [PositionSetEntity]s plus the mapping of a position to the shared
 * [SavedPosition] card shape.
 */
class PositionSetsRepository(db: AppDatabase) {
    private val dao = db.sets()

    suspend fun sets(): List<SetCount> = dao.sets()

    suspend fun set(id: Long): PositionSetEntity? = dao.set(id)

    /**
     * A blank name falls back to "Set", and player names and match length are kept only when
     * fromMatch is true, otherwise stored as empty strings and 0. Items are numbered from 1 in
     * list order, and setId is passed as 0 for the dao to fill in.
     */
    suspend fun create(
        name: String,
        items: List<PositionSeries.Item>,
        fromMatch: Boolean,
        bottomName: String,
        topName: String,
        matchLength: Int,
    ): Long = dao.create(
        PositionSetEntity(
            name = name.trim().ifBlank { "Set" },
            createdAt = System.currentTimeMillis(),
            fromMatch = fromMatch,
            bottomName = if (fromMatch) bottomName.trim() else "",
            topName = if (fromMatch) topName.trim() else "",
            matchLength = if (fromMatch) matchLength else 0,
        ),
        items.mapIndexed { i, item ->
            SetPositionEntity(
                setId = 0,
                number = i + 1,
                xgid = item.position.xgid,
                doubled = item.position.doubled,
                beavers = item.position.beavers,
                bottomDecides = item.bottomDecides,
                played = item.played?.let { appJson.encodeToString(MyAnswer(it)) },
            )
        },
    )

    suspend fun update(s: PositionSetEntity) {
        dao.updateSet(s)
    }

    suspend fun position(id: Long): SetPositionEntity? = dao.position(id)

    /**
     * With unanalyzed true, only rows whose analysis is still null are kept; by default every row
     * id is returned in the order the dao gives.
     */
    suspend fun positionIds(setId: Long, unanalyzed: Boolean = false): List<Long> =
        dao.positions(setId)
            .filter { !unanalyzed || it.analysis == null }
            .map { it.id }

    suspend fun delete(id: Long) {
        dao.deleteSet(id)
    }

    suspend fun cards(setId: Long): List<SavedPosition> {
        val s = dao.set(setId) ?: return emptyList()
        return dao.positions(setId).mapNotNull { card(s, it) }
    }

    /**
     * Any exception while rebuilding the position or its line yields null, so cards drops that
     * row. Each JSON column is decoded in its own runCatching, so a bad analysis or answer becomes
     * null without hiding the card.
     */
    private fun card(s: PositionSetEntity, e: SetPositionEntity): SavedPosition? = runCatching {
        val pos = StudyPosition.stored(e.xgid, e.doubled, e.beavers)
        val cube = PositionSeries.line(
            e.number, pos, e.bottomDecides, s.fromMatch, s.bottomName, s.topName,
        )
        SavedPosition(
            PositionEntity(
                id = cardId(e.id),
                xgid = e.xgid,
                doubled = e.doubled,
                beavers = e.beavers,
                note = cube,
                source = s.name,
                savedAt = 0,
                lastRight = e.lastRight,
                lastNeutral = e.lastNeutral,
            ),
            pos,
            e.analysis?.let { runCatching { appJson.decodeFromString<PositionAnalysis>(it) }.getOrNull() },
            null,
            emptySet(),
            e.played?.let { runCatching { appJson.decodeFromString<MyAnswer>(it) }.getOrNull() },
            e.lastAnswer?.let { runCatching { appJson.decodeFromString<MyAnswer>(it) }.getOrNull() },
        )
    }.getOrNull() // a corrupt snapshot hides the row instead of crashing the list

    suspend fun setAnalysis(cardId: Long, a: PositionAnalysis) {
        dao.setAnalysis(positionId(cardId), appJson.encodeToString(a))
    }

    /**
     * The verdict is stored as two flags, so a verdict that is neither RIGHT nor NEUTRAL sets both
     * to false.
     */
    suspend fun setLast(cardId: Long, verdict: QuizVerdict, answer: MyAnswer) {
        dao.setLast(
            positionId(cardId), verdict == QuizVerdict.RIGHT, verdict == QuizVerdict.NEUTRAL,
            appJson.encodeToString(answer),
        )
    }

    /**
     * A row is rewritten only when its analysis decodes and markedObsolete returns non-null, and
     * the returned count is the number of rows rewritten.
     */
    suspend fun markAllObsolete(): Int {
        var n = 0
        for (e in dao.analyzed()) {
            val a = e.analysis?.let { runCatching { appJson.decodeFromString<PositionAnalysis>(it) }.getOrNull() } ?: continue
            val marked = a.markedObsolete() ?: continue
            dao.updatePosition(e.copy(analysis = appJson.encodeToString(marked)))
            n++
        }
        return n
    }

    companion object {
        // Set position ids map to negative card ids.
        fun cardId(positionId: Long): Long = -positionId
        /**
         * Negation undoes itself: position 7 gives card -7, and positionId(-7) gives back 7.
         */
        fun positionId(cardId: Long): Long = -cardId
    }
}
