/*
 * Applies synced rows to local storage through SyncDao. merged combines a local position p with a
 * remote t field by field, and the caller's newer callback makes each choice. inserted stores a
 * row, remaps its uid to the new local id and tallies it per kind in Counts.
 */
package com.pellevan.backgammonplyground.data.sync

import com.pellevan.backgammonplyground.data.PositionEntity

class SyncStore(private val dao: SyncDao) {

    private class Counts {
        val added = HashMap<String, Int>()
        val changed = HashMap<String, Int>()
        val removed = HashMap<String, Int>()
        /**
         * Adds one to the tally for kind; put returns the previous count, so the first call for a
         * kind stores 1 and returns null.
         */
        fun HashMap<String, Int>.one(kind: String): Int? = put(kind, (this[kind] ?: 0) + 1)
    }

    private fun merged(p: PositionEntity, t: PositionEntity,
                       newer: (String, Boolean) -> Boolean): Pair<PositionEntity, List<String>> {
        var out = p
        val taken = ArrayList<String>()
        // Takes a field from t when newer decides so, and records which fields were taken.
        fun part(field: String, theirs: Boolean, take: (PositionEntity) -> PositionEntity) {
            if (newer(field, theirs)) {
                out = take(out)
                taken += field
            }
        }
        part("note", p.note.isBlank() && !t.note.isBlank()) { it.copy(note = t.note) }
        part("answer", p.myAnswer == null && t.myAnswer != null) { it.copy(myAnswer = t.myAnswer) }
        part("played", p.played == null && t.played != null) { it.copy(played = t.played) }
        part("labels", p.labels.isEmpty() && t.labels.isNotEmpty()) { it.copy(labels = t.labels) }
        part("learned", false) { it.copy(learned = t.learned) }
        part("analysis", p.analysis == null && t.analysis != null) { it.copy(analysis = t.analysis) }
        // Counts comma-separated entries in both lists; "a,b" plus "1,2" gives 4, and an empty
        // string still splits into one entry.
        val answered: (PositionEntity) -> Int = { e -> e.quizAnswers.split(",").size + e.quizTimes.split(",").size }
        part("quiz", answered(t) > answered(p)) { it.copy(quizAnswers = t.quizAnswers) }
        return out to taken
    }

    // Inserts a synced row, moves data from its old local id to the new one and stores its field times.
    private suspend fun Counts.inserted(row: RowData, insert: suspend () -> Long) {
        val old = dao.localId(row.kind, row.uid)
        val id = insert()
        // A non-positive id stops here, before any mapping, time or count is written.
        if (id <= 0) return
        dao.forgetUid(row.kind, row.uid)
        dao.putRow(SyncRowEntity(row.kind, id, row.uid))
        // Blunders or answers move only when the uid already had a different local id.
        if (old != null && old != id) {
            if (row.kind == "match") dao.moveBlunders(old, id)
            if (row.kind == "position") dao.moveAnswers(old, id)
        }
        dao.deleteTime(row.kind, row.uid, "deleted")
        dao.deleteTime(row.kind, row.uid, "dropped")
        // Deleted and dropped times were just removed and are never rewritten, so the inserted row
        // keeps neither.
        for ((field, at) in row.times) if (field != "deleted" && field != "dropped")
            dao.putTime(SyncTimeEntity(row.kind, row.uid, field, at))
        added.one(row.kind)
    }

}
