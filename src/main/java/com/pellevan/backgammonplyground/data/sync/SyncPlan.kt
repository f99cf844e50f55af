/*
 * Decides what two devices exchange when each holds a manifest of rows keyed by kind and uid.
 * pairings matches live rows that sit under different uids but share a kind and key, and renamed
 * rewrites uids through a rename map, splitting link uids into a position half and a category
 * half. plan walks the peer's rows and sorts them into fetch, delete and link lists, first
 * shifting the peer's times by the clock offset. prefs merges labels and boards. Every comparison
 * between devices allows SYNC_TOLERANCE_MS of slack.
 */
package com.pellevan.backgammonplyground.data.sync

/** Milliseconds two devices' clocks may differ before their times can order events. */
const val SYNC_TOLERANCE_MS = 2000L

/** Decides what two devices exchange when their manifests are compared. */
object SyncPlan {

    /** Pairs live rows each side holds under a uid the other lacks but with the same kind and key, matched in uid order. */
    fun pairings(
        mine: Manifest,
        theirs: Manifest,
    ): List<Pairing> {
        // A row counts as unknown to the other side only when no row there has the same ref.
        val mineIds = mine.rows.mapTo(HashSet()) { it.ref }
        val theirIds = theirs.rows.mapTo(HashSet()) { it.ref }
        val a = pairingsUnknown(mine, theirIds)
        val b = pairingsUnknown(theirs, mineIds)
        return a.flatMap { (key, rows) ->
            val others = b[key] ?: return@flatMap emptyList()
            // Both uid lists are sorted before zipping, so both devices form the same pairs.
            // Leftover rows on the longer side stay unpaired. For example, mine [b, a] and theirs
            // [z] give only (a, z).
            rows.map { it.uid }.sorted().zip(others.map { it.uid }.sorted())
                .map { (x, y) -> Pairing(key.first, x, y) }
        }
    }

    /** Applies uid renames; a link uid is "position/category" and each half is renamed on its own. */
    fun renamed(m: Manifest, renames: Map<Ref, String>): Manifest {
        if (renames.isEmpty()) return m
        return m.copy(rows = m.rows.map { r ->
            if (r.kind != "link") {
                r.copy(uid = renamedName(renames, r.kind, r.uid))
            } else {
                // Only the first slash splits the uid, so the category half may itself contain
                // slashes.
                val (p, c) = r.uid.split('/', limit = 2)
                r.copy(uid = "${renamedName(renames, "position", p)}/${renamedName(renames, "category", c)}")
            }
        })
    }

    /**
     * Only live rows that have a non-empty key and a ref the other side lacks are grouped here, by
     * kind and key.
     */
    private fun pairingsUnknown(
        m: Manifest, other: Set<Ref>,
    ): Map<Pair<String, String>, List<RowInfo>> =
        m.rows.filter { it.live && it.key.isNotEmpty() && it.ref !in other }.groupBy { it.kind to it.key }

    private fun renamedName(renames: Map<Ref, String>, kind: String, uid: String): String =
        renames[Ref(kind, uid)] ?: uid

    /**
     * A time of 0 means no time was recorded, so it stays 0. Any other time is moved onto this
     * clock, for example t=10000 with offset=3000 gives 7000.
     */
    fun onClockOf(t: Long, offset: Long): Long = if (t == 0L) 0L else t - offset

    fun times(times: Map<String, Long>, offset: Long): Map<String, Long> =
        times.mapValues { onClockOf(it.value, offset) }

    /** Decides which of the peer's rows to fetch, to delete here, or to link, with the peer's times shifted onto this device's clock by [offset]. */
    fun plan(
        mine: Manifest, theirs: Manifest, offset: Long,
        paired: Set<Ref> = emptySet(),
    ): Plan {
        val here = mine.rows.associateBy { it.ref }
        val fetch = mutableListOf<Ref>()
        val delete = mutableListOf<Deletion>()
        val link = mutableListOf<Pair<Ref, Long>>()
        for (t in theirs.rows) {
            val m = here[t.ref]
            val shifted = times(t.times, offset)
            val latest = onClockOf(t.latest, offset)
            // This check comes before the peer's deletion and fetch logic, so such a row gets
            // neither.
            if (m != null && m.times.containsKey("dropped") && !m.live) {
                continue // dropped here: never revived from the peer
            }
            if (!t.live) {
                val at = shifted["deleted"]
                if (at != null) {
                    val gone = m != null && !m.live
                    // The peer's deletion is applied when the row is not already deleted here and
                    // one of these holds: the row is absent here, its kind is final, or the
                    // deletion is at or after the local latest time. For example, a deletion at
                    // 5000 against a local latest of 4000 is applied.
                    if (!gone && (m == null || t.kind in Kind.FINAL || at >= m.latest)) {
                        delete += Deletion(t.ref, at)
                    }
                }
                continue
            }
            val wanted = when {
                m == null -> true
                // For example, a field at 1000 here and 3500 at the peer is fetched, because 3500
                // > 1000 + 2000.
                m.live -> t.ref in paired || shifted.any { (field, at) ->
                    field != "restored" && field != "deleted" && field != "dropped" &&
                        at > (m.times[field] ?: 0L) + SYNC_TOLERANCE_MS
                }
                // A row deleted here is revived only if the peer's latest time is beyond the local
                // deletion time plus the tolerance.
                t.kind !in Kind.FINAL -> latest > (m.times["deleted"] ?: 0L) + SYNC_TOLERANCE_MS
                else -> false
            }
            if (wanted) {
                if (t.kind == "link") {
                    // A link row is never fetched. It is only queued with its linked time, and
                    // only when it is not live here.
                    if (m?.live != true) link += t.ref to (shifted["linked"] ?: 0L)
                } else fetch += t.ref
            }
        }
        return Plan(fetch, delete, link)
    }

    /** Merges labels and boards separately: the peer's newer value wins beyond the tolerance; when neither side has a time the two are combined; otherwise this device's value stays. */
    fun prefs(mine: Prefs, theirs: Prefs, offset: Long): Prefs {
        val labelsAt = onClockOf(theirs.labelsAt, offset)
        val boardsAt = onClockOf(theirs.boardsAt, offset)
        val labels = when {
            labelsAt > mine.labelsAt + SYNC_TOLERANCE_MS -> theirs.labels to labelsAt
            // The combined labels keep this device's labels first and drop duplicates.
            labelsAt == 0L && mine.labelsAt == 0L -> (mine.labels + theirs.labels).distinct() to 0L
            else -> mine.labels to mine.labelsAt
        }
        val boards = when {
            boardsAt > mine.boardsAt + SYNC_TOLERANCE_MS ->
                theirs.boards to boardsAt
            // The boards are merged index by index, and this device's entry is used wherever it is
            // non-null. For example, mine of size 2 and theirs of size 3 give mine[0], mine[1],
            // theirs[2].
            boardsAt == 0L && mine.boardsAt == 0L ->
                List(maxOf(mine.boards.size, theirs.boards.size)) { i ->
                    mine.boards.getOrNull(i) ?: theirs.boards.getOrNull(i)
                } to 0L
            else -> mine.boards to mine.boardsAt
        }
        return Prefs(labels.first, labels.second, boards.first, boards.second)
    }
}
