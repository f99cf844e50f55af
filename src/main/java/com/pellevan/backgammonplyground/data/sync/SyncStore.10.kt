/*
 * Merges synced rows into local data one column at a time, using last-write-wins. takeNewer
 * compares a row's per-field time with the local one, and mergedPart uses that test to apply one
 * of the merged* copy helpers to a shared entity holder, noting each field that won. takeUpdated
 * counts a changed row of a kind and stores the row's field times. Matches known only by uid get
 * negative placeholder ids.
 */
package com.pellevan.backgammonplyground.data.sync

import com.pellevan.backgammonplyground.data.PositionEntity
import com.pellevan.backgammonplyground.data.SetPositionEntity

class SyncStore(
    private val dao: SyncDao,
) {
    /**
     * Per-kind tallies of added, changed and removed rows, keyed by kind name.
     */
    private class Counts {
        val added = HashMap<String, Int>()
        val changed = HashMap<String, Int>()
        val removed = HashMap<String, Int>()
        /**
         * Increments the kind's count and returns put's previous value: null on the first call,
         * because the count goes from absent to 1.
         */
        fun HashMap<String, Int>.one(kind: String): Int? =
            put(kind, (get(kind) ?: 0) + 1)
    }

    /** Reserves a negative placeholder id, below every stored one, for a match known only by its uid. */
    private suspend fun placeholderMatch(uid: String): Long {
        // Keeps the placeholder negative and below every stored id. With no rows or a lowest id of
        // 5 it yields -1; with a lowest id of -3 it yields -4.
        val negative = minOf(dao.lowestId("match") ?: 0L, 0L) - 1
        dao.putRow(SyncRowEntity("match", negative, uid))
        return negative
    }

    /** The uid recorded for a local row, if any. */
    private fun readRowsUid(uids: Map<Pair<String, Long>, String>, kind: String, id: Long): String? =
        uids[kind to id]

    private fun readRowsAdd(
        rows: ArrayList<RowInfo>,
        times: Map<Ref, Map<String, Long>>,
        kind: String,
        uid: String?,
        key: String,
    ) {
        // A row with a null uid is skipped. A row without recorded times gets an empty map.
        if (uid != null) rows.add(RowInfo(kind, uid, true, times[Ref(kind, uid)] ?: emptyMap(), key))
    }

    private suspend fun readUid(kind: String, localId: Long): String =
        dao.uidOf(kind, localId) ?: ""

    /** Last-write-wins for one column: is the row's time meaningfully newer than ours? */
    fun takeNewer(row: RowData, mine: Map<String, Long>, field: String, blank: Boolean = false): Boolean {
        val theirs = row.times[field] ?: 0L
        val ours = mine[field] ?: 0L
        // The row wins only if it is more than 2000 newer. For example, if ours is 3500, then 5000
        // loses and 6000 wins.
        if (theirs > ours + 2000L) return true
        // With blank set, a field that neither side has ever timed is taken as well.
        return blank && theirs == 0L && ours == 0L
    }

    private suspend fun takeUpdated(counts: Counts, kind: String, row: RowData, fields: Array<String>) {
        with(counts) { changed.one(kind) }
        for (field in fields) {
            // Fields the row has no time for are skipped, so their stored times stay as they are.
            val time = row.times[field] ?: continue
            dao.putTime(SyncTimeEntity(kind, row.uid, field, time))
        }
    }

    /** Applies [change] to the merged entity and records [field] when the row's value wins. */
    private fun mergedPart(
        newer: (String, Boolean) -> Boolean,
        out: kotlin.jvm.internal.Ref.ObjectRef<PositionEntity>,
        taken: ArrayList<String>,
        field: String,
        blank: Boolean,
        change: (PositionEntity) -> PositionEntity,
    ) {
        // out is replaced in place, so successive calls build on the same merged entity.
        if (newer(field, blank)) {
            out.element = change(out.element)
            taken.add(field)
        }
    }

    private fun readRowsXgid(it: SetPositionEntity): CharSequence = it.xgid

    /**
     * Two lowercase hex digits per byte; a byte of -1 formats as "ff".
     */
    private fun hashHex(it: Byte): CharSequence = "%02x".format(it)

    /**
     * Each merged* helper copies one column from t, the row's value, onto it and leaves the other
     * columns untouched.
     */
    private fun mergedNote(t: PositionEntity, it: PositionEntity): PositionEntity =
        it.copy(note = t.note)

    private fun mergedMyAnswer(t: PositionEntity, it: PositionEntity): PositionEntity =
        it.copy(myAnswer = t.myAnswer)

    private fun mergedPlayed(t: PositionEntity, it: PositionEntity): PositionEntity =
        it.copy(played = t.played)

    private fun mergedLabels(t: PositionEntity, it: PositionEntity): PositionEntity =
        it.copy(labels = t.labels)

    private fun mergedLearnedAt(t: PositionEntity, it: PositionEntity): PositionEntity =
        it.copy(learnedAt = t.learnedAt)

    private fun mergedAnalysis(t: PositionEntity, it: PositionEntity): PositionEntity =
        it.copy(analysis = t.analysis)

    /** Total number of quiz answers given for a position. */
    private fun quizTotal(e: PositionEntity): Int = e.quizRight + e.quizWrong + e.quizNeutral

    /**
     * The quiz counters and last* fields are copied together, so a merged entity never mixes quiz
     * state from both sides.
     */
    private fun mergedQuiz(t: PositionEntity, it: PositionEntity): PositionEntity =
        it.copy(
            lastRight = t.lastRight,
            lastAnswer = t.lastAnswer,
            quizRight = t.quizRight,
            quizWrong = t.quizWrong,
            quizNeutral = t.quizNeutral,
            lastNeutral = t.lastNeutral,
            lastTrend = t.lastTrend,
        )
}
