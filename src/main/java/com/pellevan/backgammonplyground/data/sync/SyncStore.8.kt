/*
 * Merges one synced row into the local database, choosing the table by the row's kind. Each kind
 * maps the row's uid to a local id. A missing local record is inserted; an existing one is
 * overwritten one field group at a time, only where takeNewer agrees given this device's own
 * change times for that row. Child kinds look up their parent's local id first and are skipped
 * when the parent cannot be found. Counts keeps three per-kind tallies.
 */
package com.pellevan.backgammonplyground.data.sync

/** Applies synced rows to the local database. */
class SyncStore(private val dao: SyncDao) {

    private class Counts {
        val added = HashMap<String, Int>()
        val changed = HashMap<String, Int>()
        val removed = HashMap<String, Int>()

        /**
         * Adds one to the tally for kind, starting from 0, and returns what put gives back: the
         * first call stores 1 and returns null, and the second stores 2 and returns 1.
         */
        fun HashMap<String, Int>.one(kind: String): Int? = put(kind, (get(kind) ?: 0) + 1)
    }

    private suspend fun Counts.take(row: RowData) {
        val kind = row.kind
        // This is null when the uid has no local record yet, and every kind then takes its insert
        // branch.
        val id = dao.localId(kind, row.uid)
        // When this device last changed each field of the row.
        val mine = dao.times()
            .filter { it.kind == kind && it.uid == row.uid }
            .associate { it.field to it.at }
        // Kinds not listed here reach else and are ignored.
        when (kind) {
            "match" -> {
                val value = row.match ?: return
                val before = id?.let { dao.match(it) }
                if (before == null) {
                    inserted(row) { dao.insert(value.copy(id = 0)) }
                    return
                }
                // The stats, fav and body groups are merged into out independently, and taken
                // collects the groups that won so they can be passed to updated.
                var out = before
                val taken = ArrayList<String>()
                if (takeNewer(row, mine, "stats")) {
                    out = out.copy(inStats = value.inStats)
                    taken.add("stats")
                }
                // The extra flag is true when the local match is not a favourite but the row marks
                // it as one.
                if (takeNewer(row, mine, "fav", !before.favourite && value.favourite)) {
                    out = out.copy(favourite = value.favourite)
                    taken.add("fav")
                }
                // The flag is true when the local match has no humanPerformance but the row
                // carries one.
                if (takeNewer(row, mine, "body", before.humanPerformance == null && value.humanPerformance != null)) {
                    out = out.copy(
                        finishedAt = value.finishedAt,
                        humanScore = value.humanScore,
                        cpuScore = value.cpuScore,
                        winner = value.winner,
                        games = value.games,
                        status = value.status,
                        humanPerformance = value.humanPerformance,
                        cpuPerformance = value.cpuPerformance,
                        blundersBoth = value.blundersBoth
                    )
                    taken.add("body")
                }
                // No write and no updated call happen when none of the groups changed a value.
                if (out != before) {
                    dao.update(out)
                    updated(kind, row, *taken.toTypedArray())
                }
            }
            "game" -> {
                val value = row.game ?: return
                // A game is dropped unless its parent match has a local id and that match row
                // still exists.
                val matchId = dao.localId("match", row.parent) ?: return
                dao.match(matchId) ?: return
                val before = id?.let { dao.game(it) }
                if (before == null) inserted(row) { dao.insert(value.copy(id = 0, matchId = matchId)) }
                else if (value.record.isNotEmpty() && takeNewer(row, mine, "body", before.record.isEmpty())) {
                    // Keeps the local match link, id, number and finishedAt. This is only reached
                    // when the incoming record is non-empty.
                    dao.update(value.copy(matchId = before.matchId, id = before.id, number = before.number, finishedAt = before.finishedAt))
                    updated(kind, row, "body")
                }
            }
            "blunder" -> {
                val value = row.blunder ?: return
                val before = id?.let { dao.blunder(it) }
                if (before == null) {
                    // Unlike a game, a blunder whose match is unknown is kept, because
                    // placeholderMatch supplies the match id.
                    val matchId = dao.localId("match", row.parent) ?: placeholderMatch(row.parent)
                    inserted(row) { dao.insert(value.copy(id = 0, matchId = matchId)) }
                }
                else if (takeNewer(row, mine, "body")) {
                    // Only these four fields come from the row; the local match link and all other
                    // fields stay as they were.
                    dao.update(before.copy(error = value.error, record = value.record, opponent = value.opponent, marked = value.marked))
                    updated(kind, row, "body")
                }
            }
            "set" -> {
                val value = row.set ?: return
                val before = id?.let { dao.set(it) }
                if (before == null) inserted(row) { dao.insert(value.copy(id = 0)) }
                else if (takeNewer(row, mine, "body")) {
                    dao.update(value.copy(id = before.id, createdAt = before.createdAt))
                    updated(kind, row, "body")
                }
            }
            "setpos" -> {
                val value = row.setPosition ?: return
                // The row is skipped when the parent set has no local id or that set row is gone.
                val setId = dao.localId("set", row.parent)?.takeIf { dao.set(it) != null } ?: return
                val before = id?.let { dao.setPosition(it) }
                when {
                    before == null -> inserted(row) { dao.insert(value.copy(id = 0, setId = setId)) }
                    takeNewer(row, mine, "body", before.analysis == null && value.analysis != null) -> {
                        // analysis and played keep their local values when the row sends null, but
                        // lastRight, lastNeutral and lastAnswer are taken as sent, even when they
                        // are null.
                        val out = before.copy(
                            analysis = value.analysis ?: before.analysis,
                            lastRight = value.lastRight,
                            lastNeutral = value.lastNeutral,
                            played = value.played ?: before.played,
                            lastAnswer = value.lastAnswer
                        )
                        if (out != before) {
                            dao.update(out)
                            updated(kind, row, "body")
                        }
                    }
                    else -> Unit
                }
            }
            "category" -> {
                val value = row.category ?: return
                val before = id?.let { dao.category(it) }
                if (before == null) inserted(row) { dao.insert(value.copy(id = 0)) }
                else if (takeNewer(row, mine, "body")) {
                    dao.update(value.copy(id = before.id))
                    updated(kind, row, "body")
                }
            }
            "position" -> {
                val value = row.position ?: return
                val before = id?.let { dao.position(it) }
                if (before == null) {
                    inserted(row) { dao.insert(value.copy(id = 0)) }
                    return
                }
                // merged returns the combined position and the names of the fields it took; the
                // lambda passes each field name and its blank flag to takeNewer for this row.
                val (out, taken) = merged(before, value) { field, blank -> takeNewer(row, mine, field, blank) }
                if (out != before) {
                    dao.update(out)
                    updated(kind, row, *taken.toTypedArray())
                }
            }
            "answer" -> {
                val value = row.answer ?: return
                // Answers are insert-only, so one that already has a local id is never changed.
                if (id != null) return
                // Answers given on a set position point at the negated set-position id.
                val positionId = if (row.parent.isEmpty()) value.positionId
                else if (row.parentIsSetPosition) -(dao.localId("setpos", row.parent) ?: return)
                else dao.localId("position", row.parent) ?: return
                // With no parent, the row's own positionId is kept. A set-position parent with
                // local id 7 gives -7. A parent that cannot be mapped skips the answer.
                inserted(row) { dao.insert(value.copy(id = 0, positionId = positionId)) }
            }
            else -> return
        }
    }
}
