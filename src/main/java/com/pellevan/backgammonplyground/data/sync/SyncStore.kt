/*
 * Builds a sync manifest by reading every row with its uid, field times and key through the DAO
 * inside its transaction block and pairing those rows with caller-supplied preferences. Reads
 * single rows for the peer, renames uids to the paired ones, and applies a plan with the rows
 * that came in, one field group at a time, last write wins.
 */
package com.pellevan.backgammonplyground.data.sync

import com.pellevan.backgammonplyground.core.GameState
import com.pellevan.backgammonplyground.data.GameEntity
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.data.PositionCategoryEntity
import com.pellevan.backgammonplyground.data.PositionEntity
import com.pellevan.backgammonplyground.data.SetPositionEntity
import com.pellevan.backgammonplyground.data.appJson
import java.security.MessageDigest

class SyncStore(private val dao: SyncDao) {

    /**
     * Three tallies keyed by kind; one Counts lives for a single apply call, and its maps are
     * passed straight into the summary.
     */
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

    // Collects the rows inside a single database transaction and pairs them with the given prefs.
    suspend fun manifest(prefs: Prefs = Prefs()): Manifest {
        // Declared as a var outside the block so the transaction lambda can assign the read
        // result; the empty list remains if the block never assigns it. Each call replaces it
        // whole rather than adding to it.
        var rows = emptyList<RowInfo>()
        dao.transaction {
            rows = readRows()
        }
        return Manifest(rows = rows, prefs = prefs)
    }

    /*
     * Builds the list of sync rows from the local database through SyncDao, pairing each row's kind
     * and uid with its recorded field times and a content key taken from its data. Games, blunders and
     * set positions build their keys from their parent's key, so each parent is read before its
     * children.
     */

    /** Reads every content row with its uid and timestamps, then adds a row for each ref
     *  that has a "deleted" or "dropped" time but no longer exists locally. */
    private suspend fun readRows(): List<RowInfo> {
        // Keyed by the (kind, localId) pair; if two rows share a pair, associate keeps the last
        // uid.
        val uids = dao.rows().associate { (it.kind to it.localId) to it.uid }
        // Each Ref maps to a field-to-time map; a repeated field keeps its last time.
        val times = dao.times().groupBy { Ref(it.kind, it.uid) }
            .mapValues { (_, list) -> list.associate { it.field to it.at } }
        val rows = ArrayList<RowInfo>()

        // Filled by the match loop and read by the blunder loop, so the match loop must run first.
        val matchKeys = HashMap<Long, String>()
        for (m in dao.matches()) {
            val games = dao.games(m.id)
            val mKey = matchKey(m, games)
            matchKeys[m.id] = mKey
            readRowsAdd(rows, times, "match", readRowsUid(uids, "match", m.id), mKey)
            for (g in games) {
                // For a match key K and game number 3, the key is "K#3".
                readRowsAdd(rows, times, "game", readRowsUid(uids, "game", g.id), "$mKey#${g.number}")
            }
        }

        // Blunders of matches still in progress are left out; one without a known match gets an empty key.
        val inProgress = dao.matchesInProgress().mapTo(HashSet()) { it.id }
        for (b in dao.blunders()) {
            if (b.matchId in inProgress) continue
            // For match key K, game 2 and decision 5, the key is "K#2#5".
            val mKey = matchKeys[b.matchId]?.let { "$it#${b.gameNumber}#${b.decisionIndex}" } ?: ""
            readRowsAdd(rows, times, "blunder", readRowsUid(uids, "blunder", b.id), mKey)
        }

        for (c in dao.categories()) readRowsAdd(rows, times, "category", readRowsUid(uids, "category", c.id), c.name)
        for (p in dao.positions())
            readRowsAdd(rows, times, "position", readRowsUid(uids, "position", p.id), "${p.xgid}|${p.doubled}")
        // A link is identified by the uids of both endpoints; it is skipped while either has none.
        for (l in dao.links()) {
            val posUid = readRowsUid(uids, "position", l.positionId) ?: continue
            val catUid = readRowsUid(uids, "category", l.categoryId) ?: continue
            readRowsAdd(rows, times, "link", "$posUid/$catUid", "") // a junction: uids only
        }
        val posBySet = dao.setPositions().groupBy { it.setId }
        for (s in dao.sets()) {
            val positions = (posBySet[s.id] ?: emptyList())
                .sortedBy { it.number }
            // Positions are hashed in number order, so editing or renumbering any position changes
            // the set key and, through it, every setpos key.
            val join = "${s.name}|" + hash(positions.joinToString("\n") { readRowsXgid(it) })
            readRowsAdd(rows, times, "set", readRowsUid(uids, "set", s.id), join)
            for (p in positions) {
                readRowsAdd(rows, times, "setpos", readRowsUid(uids, "setpos", p.id), "$join#${p.number}")
            }
        }
        for (a in dao.answers()) readRowsAdd(rows, times, "answer", readRowsUid(uids, "answer", a.id), "")

        val live = rows.mapTo(HashSet()) { it.ref }
        // A time entry whose ref matched no live row becomes a non-live row only when it records a
        // deletion or drop.
        for (ref in times.keys) {
            if (ref in live) continue
            val t = times[ref] ?: continue
            if ("deleted" in t || "dropped" in t) rows += RowInfo(ref.kind, ref.uid, false, t)
        }
        return rows
    }

    /*
     * Derives an identity key for a match from its decoded game records, and reads or writes sync
     * metadata through SyncDao inside transactions. The rename method moves each renamed uid in
     * the rows and times tables, and in the links. The rows method loads all field timestamps once
     * and then reads every requested reference with its own timestamps.
     */

    // Falls back to the match's scores and start time when any game record can't be decoded.
    private fun matchKey(
        m: MatchEntity,
        games: List<GameEntity>
    ): String {
        val payload = buildString {
            // Sorting by game number keeps the key the same whatever order the games arrive in.
            games.sortedBy { it.number }.forEach { g ->
                val state = runCatching {
                    appJson.decodeFromString(
                        GameState.serializer(),
                        g.record
                    )
                }.getOrNull()
                if (state == null) {
                    // Returning here leaves matchKey at once, so a single bad record replaces the
                    // whole hashed key.
                    return "${m.length}|${m.cpuLevel}|${m.startedAt}|" + "${m.humanScore}-${m.cpuScore}"
                }
                append(g.number).append(',')
                    .append(g.winner).append(',')
                    .append(g.points).append(';')
                state.decisions.forEach {
                    append(it.player).append(it.kind)
                        .append(
                            it.dice
                        ).append(it.move).append(';')
                }
            }
        }
        return "${m.length}|${m.cpuLevel}|${hash(payload)}"
    }

    private fun hash(s: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray(Charsets.UTF_8))
        // Only the first 16 bytes of the digest are kept, which gives 32 hex characters.
        return digest.take(16).joinToString("") { hashHex(it) }
    }

    /**
     * Applies a batch of uid changes in one transaction: the rows and times tables, and the links
     * when a position or category is renamed.
     */
    suspend fun rename(
        renames: Map<Ref, String>
    ) {
        if (renames.isEmpty()) return
        dao.transaction {
            // Entries run in the map's iteration order.
            for ((ref, to) in renames) {
                dao.renameRows(ref.kind, ref.uid, to)
                // the times table carries its own copy of the name
                dao.renameTimes(ref.kind, ref.uid, to)
                // a position or category renamed here also updates the links to it
                if (ref.kind == "position" || ref.kind == "category") {
                    // The links update passes only the uid and the new name, not the kind.
                    dao.renameInLinks(ref.uid, to)
                }
            }
        }
    }

    suspend fun rows(
        refs: List<Ref>
    ): List<RowData> = buildList {
        dao.transaction {
            // Timestamps are grouped by reference and then keyed by field. A reference with no
            // entries gets an empty map, and references whose read returns null are left out.
            val times = dao.times().groupBy { Ref(it.kind, it.uid) }
                .mapValues { (_, es) -> es.associate { it.field to it.at } }
            refs.forEach { ref -> read(ref, times[ref].orEmpty())?.let(::add) }
        }
    }

    /*
     * Turns a sync reference (kind plus uid) into a portable RowData snapshot of one local row. The
     * uid is mapped to a device-local id, the entity for that kind is loaded through SyncDao, its own
     * id and any parent foreign key are zeroed, and the parent is given instead as a uid in parent.
     * The caller's times map is carried unchanged as times.
     *
     * Local ids are device-local, so rows are read with their own ids cleared and their parent
     * reference carried as a uid.
     */

    /**
     * Reads a row with its parent reference swapped to a uid. Returns null when the
     * row is missing locally or its kind is unknown.
     */
    private suspend fun read(ref: Ref, times: Map<String, Long>): RowData? {
        // A uid with no local mapping yields null before any entity lookup.
        val localId = dao.localId(ref.kind, ref.uid) ?: return null
        var row = RowData(kind = ref.kind, uid = ref.uid, times = times)
        when (ref.kind) {
            "match" -> {
                val e = dao.match(localId) ?: return null
                row = row.copy(match = e.copy(id = 0))
            }

            "set" -> {
                val e = dao.set(localId) ?: return null
                row = row.copy(set = e.copy(id = 0))
            }

            "game" -> {
                val e = dao.game(localId) ?: return null
                // Games and blunders hang off a match, so the local matchId is turned into the
                // match uid before it is zeroed; set positions do the same with their set.
                row = row.copy(parent = readUid("match", e.matchId), game = e.copy(id = 0, matchId = 0))
            }

            "blunder" -> {
                val e = dao.blunder(localId) ?: return null
                row = row.copy(parent = readUid("match", e.matchId), blunder = e.copy(id = 0, matchId = 0))
            }

            "position" -> {
                val e = dao.position(localId) ?: return null
                row = row.copy(position = e.copy(id = 0))
            }

            "category" -> {
                val e = dao.category(localId) ?: return null
                row = row.copy(category = e.copy(id = 0))
            }

            "setpos" -> {
                val e = dao.setPosition(localId) ?: return null
                row = row.copy(parent = readUid("set", e.setId), setPosition = e.copy(id = 0, setId = 0))
            }

            "answer" -> {
                // Answers have no single-row lookup here, so all answers are loaded and searched
                // for the local id.
                val e = dao.answers().firstOrNull { it.id == localId } ?: return null
                row = row.copy(answer = e.copy(id = 0))
                // For example, positionId 12 links to position 12's uid, while -7 links to set
                // position 7 and sets parentIsSetPosition.
                if (e.positionId > 0) {
                    row = row.copy(parent = readUid("position", e.positionId))
                } else {
                    // A non-positive positionId points at a set position by its negated id.
                    dao.uidOf("setpos", -e.positionId)?.let { row = row.copy(parent = it, parentIsSetPosition = true) }
                }
            }

            else -> return null
        }
        return row
    }

    /*
     * Applies a sync plan through the dao inside one transaction, running deletions, then incoming
     * rows in a fixed table order, then links, while tallying each change by kind into a summary.
     */

    /**
     * Carry out [plan]: apply its deletions, write the [rows] with their times shifted by
     * [offset], and then apply its links.
     *
     * The whole pass runs in one database transaction with change notifications paused.
     *
     * Returns per-category counts of what was added, changed and removed - see [SyncSummary].
     */
    suspend fun apply(plan: Plan, rows: List<RowData>, offset: Long): SyncSummary {
        val counts = Counts()
        dao.transaction {
            dao.setQuiet(true)
            // Link deletions run first, and the others keep their plan order because sortedBy is
            // stable.
            for (d in plan.delete.sortedBy { if (it.ref.kind == "link") 0 else 1 }) delete(counts, d)

            val takeOrder = listOf(
                "match", "game", "blunder", "category",
                "position", "set", "setpos", "answer"
            )
            // A kind missing from takeOrder gets index -1, so its rows sort before "match".
            rows.sortedBy { takeOrder.indexOf(it.kind) }.forEach { row ->
                val arriving = row.copy(times = SyncPlan.times(row.times, offset))
                counts.take(arriving)
            }
            plan.link.forEach { (ref, at) -> counts.link(ref, at) }
            dao.setQuiet(false)
        }
        return SyncSummary(counts.added, counts.changed, counts.removed)
    }

    /*
     * Applies one incoming deletion to the local store and records it. The record's uid is mapped to
     * its local id by kind, and the matching rows and their dependents are removed. Any stashed
     * "dropped" time is then replaced by a "deleted" tombstone stamped with the deletion's time.
     * Actual removals are counted per kind.
     */

    private suspend fun delete(counts: Counts, d: Deletion) {
        val (kind, uid) = d.ref
        var removed = false
        if (kind == "link") {
            // A link uid is "<position uid>/<category uid>".
            val parts = uid.split('/', limit = 2)
            // A uid without '/' yields one part, so nothing is unlinked; link deletions never set
            // removed and are never counted.
            if (parts.size == 2) {
                val pLid = dao.localId("position", parts[0])
                val cLid = dao.localId("category", parts[1])
                if (pLid != null && cLid != null) dao.unlink(pLid, cLid)
            }
        } else {
            // An unknown or already-absent record has nothing here to remove, but
            // its deletion still becomes a tombstone below.
            val lid = dao.localId(kind, uid)
            if (lid != null) {
                // Only existing match, set, blunder, position and category rows count as removed;
                // game and setpos are deleted uncounted, and unknown kinds change nothing.
                when (kind) {
                    "match" -> if (dao.match(lid) != null) { dao.deleteGamesOf(lid); dao.deleteMatch(lid); removed = true }
                    "game" -> dao.deleteGame(lid)
                    "set" -> if (dao.set(lid) != null) { dao.deleteSet(lid); removed = true }
                    "blunder" -> if (dao.blunder(lid) != null) { dao.deleteBlunder(lid); removed = true }
                    "position" -> if (dao.position(lid) != null) {
                        // Links to the position are dropped first, so none still refers to the
                        // deleted row.
                        dao.unlinkPosition(lid); dao.deletePosition(lid); removed = true
                    }
                    "setpos" -> dao.deleteSetPosition(lid)
                    "category" -> if (dao.category(lid) != null) {
                        dao.unlinkCategory(lid); dao.deleteCategory(lid); removed = true
                    }
                }
            }
        }
        // A deletion supersedes anything stashed from the remote version; the
        // tombstone then carries the deletion's own time.
        dao.deleteTime(kind, uid, "dropped")
        dao.putTime(
            SyncTimeEntity(kind, uid, "deleted", d.at),
        )
        if (removed) with(counts) { this.removed.one(kind) }
    }

    /*
     * Stores remote position-category links locally: link maps each half of the uid through dao to an
     * existing local id, then writes the link and its sync times.
     */

    // Resolves a "position/category" uid to local ids that still exist, stores the link,
    // clears its deletion time and, when a time is given, records when it was linked.
    private suspend fun Counts.link(ref: Ref, at: Long) {
        // Limit 2 keeps later slashes in the category half, so "p/c/x" gives "p" and "c/x".
        val keys = ref.uid.split('/', limit = 2)
        // A missing local id or row returns before any write.
        val position = dao.localId(KIND_POSITION, keys[0])?.takeIf { dao.position(it) != null } ?: return
        val category = dao.localId(KIND_CATEGORY, keys[1])?.takeIf { dao.category(it) != null } ?: return
        dao.link(PositionCategoryEntity(position, category))
        dao.deleteTime(KIND_LINK, ref.uid, SIDE_DELETED)
        // A time of zero or less skips the linked time.
        if (at <= 0L) return
        dao.putTime(SyncTimeEntity(KIND_LINK, ref.uid, SIDE_LINKED, at))
    }

    /*
     * Merges one synced row into the local database, choosing the table by the row's kind. Each kind
     * maps the row's uid to a local id. A missing local record is inserted; an existing one is
     * overwritten one field group at a time, only where takeNewer agrees given this device's own
     * change times for that row. Child kinds look up their parent's local id first and are skipped
     * when the parent cannot be found.
     */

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
                // collects the groups that won so they can be passed to takeUpdated.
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
                // No write and no takeUpdated call happen when none of the groups changed a value.
                if (out != before) {
                    dao.update(out)
                    takeUpdated(this, kind, row, taken.toTypedArray())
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
                    takeUpdated(this, kind, row, arrayOf("body"))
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
                    takeUpdated(this, kind, row, arrayOf("body"))
                }
            }
            "set" -> {
                val value = row.set ?: return
                val before = id?.let { dao.set(it) }
                if (before == null) inserted(row) { dao.insert(value.copy(id = 0)) }
                else if (takeNewer(row, mine, "body")) {
                    dao.update(value.copy(id = before.id, createdAt = before.createdAt))
                    takeUpdated(this, kind, row, arrayOf("body"))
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
                            takeUpdated(this, kind, row, arrayOf("body"))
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
                    takeUpdated(this, kind, row, arrayOf("body"))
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
                    takeUpdated(this, kind, row, taken.toTypedArray())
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

    /*
     * merged combines a local position p with a remote t field by field, and the caller's newer
     * callback makes each choice. inserted stores a row, remaps its uid to the new local id and
     * tallies it per kind in Counts.
     */

    private fun merged(p: PositionEntity, t: PositionEntity,
                       newer: (String, Boolean) -> Boolean): Pair<PositionEntity, List<String>> {
        val out = kotlin.jvm.internal.Ref.ObjectRef<PositionEntity>().apply { element = p }
        val taken = ArrayList<String>()
        // Takes a field from t when newer decides so, and records which fields were taken; the
        // flag says the field is empty here and set there.
        mergedPart(newer, out, taken, "note", p.note.isBlank() && t.note.isNotBlank()) { mergedNote(t, it) }
        mergedPart(newer, out, taken, "answer", p.myAnswer == null && t.myAnswer != null) { mergedMyAnswer(t, it) }
        mergedPart(newer, out, taken, "played", p.played == null && t.played != null) { mergedPlayed(t, it) }
        mergedPart(newer, out, taken, "labels", p.labels.isEmpty() && t.labels.isNotEmpty()) { mergedLabels(t, it) }
        mergedPart(newer, out, taken, "learned", false) { mergedLearnedAt(t, it) }
        mergedPart(newer, out, taken, "analysis", p.analysis == null && t.analysis != null) { mergedAnalysis(t, it) }
        // With no times on either side, the side that has answered more quiz questions wins.
        mergedPart(newer, out, taken, "quiz", quizTotal(t) > quizTotal(p)) { mergedQuiz(t, it) }
        return out.element to taken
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

    /*
     * Merges synced rows into local data one column at a time, using last-write-wins. takeNewer
     * compares a row's per-field time with the local one, and mergedPart uses that test to apply one
     * of the merged* copy helpers to a shared entity holder, noting each field that won. takeUpdated
     * counts a changed row of a kind and stores the row's field times. Matches known only by uid get
     * negative placeholder ids.
     */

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
        if (theirs > ours + SYNC_TOLERANCE_MS) return true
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

    companion object {
        // Markers tying sync rows and remote refs to their meaning.

        const val KIND_POSITION = "position"

        const val KIND_CATEGORY = "category"

        const val KIND_LINK = "link"

        const val SIDE_DELETED = "deleted"

        const val SIDE_LINKED = "linked"
    }
}
