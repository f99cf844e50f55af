/*
 * Builds the list of sync rows from the local database through SyncDao, pairing each row's kind
 * and uid with its recorded field times and a content key taken from its data. Games, blunders and
 * set positions build their keys from their parent's key, so each parent is read before its
 * children.
 */
package com.pellevan.backgammonplyground.data.sync

class SyncStore(private val dao: SyncDao) {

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
            val join = "${s.name}|" + hash(positions.joinToString("\n") { describeSetPosition(it) })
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

}
