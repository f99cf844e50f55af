/*
 * Turns a sync reference (kind plus uid) into a portable RowData snapshot of one local row. The
 * uid is mapped to a device-local id, the entity for that kind is loaded through SyncDao, its own
 * id and any parent foreign key are zeroed, and the parent is given instead as a uid in parentUid.
 * The caller's times map is carried unchanged as refTimes.
 */
package com.pellevan.backgammonplyground.data.sync

/**
 * Reads local Room rows for sync. Local ids are device-local, so rows are read with
 * their own ids cleared and their parent reference carried as a uid.
 */
internal class SyncStore(private val dao: SyncDao) {

    /**
     * Reads a row with its parent reference swapped to a uid. Returns null when the
     * row is missing locally or its kind is unknown.
     */
    private suspend fun read(ref: Ref, times: Map<String, Long>): RowData? {
        // A uid with no local mapping yields null before any entity lookup.
        val localId = dao.localId(ref.kind, ref.uid) ?: return null
        var row = RowData(kind = ref.kind, uid = ref.uid, refTimes = times)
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
                row = row.copy(parentUid = readUid("match", e.matchId), game = e.copy(id = 0, matchId = 0))
            }

            "blunder" -> {
                val e = dao.blunder(localId) ?: return null
                row = row.copy(parentUid = readUid("match", e.matchId), blunder = e.copy(id = 0, matchId = 0))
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
                row = row.copy(parentUid = readUid("set", e.setId), setPosition = e.copy(id = 0, setId = 0))
            }

            "answer" -> {
                // Answers have no single-row lookup here, so all answers are loaded and searched
                // for the local id.
                val e = dao.answers().firstOrNull { it.id == localId } ?: return null
                row = row.copy(answer = e.copy(id = 0))
                // For example, positionId 12 links to position 12's uid, while -7 links to set
                // position 7 and sets positionIsRef.
                if (e.positionId > 0) {
                    row = row.copy(parentUid = readUid("position", e.positionId))
                } else {
                    // A non-positive positionId points at a set position by its negated id.
                    dao.uidOf("setpos", -e.positionId)?.let { row = row.copy(parentUid = it, positionIsRef = true) }
                }
            }

            else -> return null
        }
        return row
    }

}
