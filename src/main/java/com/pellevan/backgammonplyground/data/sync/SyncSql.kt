/*
 * Generates plain SQL strings for change tracking and collects them in onOpen, to be run in list
 * order each time the database opens. Small string builders (uidOf, stamp, forget, trigger)
 * combine into per-table trigger sets driven by the Table descriptors, plus a pair of triggers for
 * the position_categories join table. Every trigger body reads the single sync_control row through
 * LOUD, so the quiet flag is state shared by all of them. Backfill statements come last, so rows
 * that already exist also end up with uids.
 */
package com.pellevan.backgammonplyground.data.sync

/**
 * SQL that puts change tracking into the database itself. Tracked tables get a
 * uid per row in sync_rows and per-field change times in sync_times, both kept
 * up to date by triggers. Triggers compare old and new column values, so a write
 * with identical content counts as no change. While the quiet flag in
 * sync_control is set, the triggers record nothing.
 */
object SyncSql {

    // Current time in epoch milliseconds.
    private const val NOW = "CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER)"

    /**
     * Sixteen random bytes written as 32 lowercase hex characters; each time the expression is
     * evaluated it yields a fresh uid.
     */
    private const val NEW_UID = "lower(hex(randomblob(16)))"

    // True unless the quiet flag is set.
    private const val LOUD = "(SELECT quiet FROM sync_control WHERE id = 0) IS NOT 1"

    // The uid of the row whose local source id is the given expression.
    private fun uidOf(kind: String, id: String) =
        "(SELECT uid FROM sync_rows WHERE kind = '$kind' AND localId = $id)"

    // Replaces the field's change time for the row with the current time.
    // The NULL guard skips rows that have no uid.
    private fun stamp(kind: String, uid: String, field: String, condition: String = "1") =
        "DELETE FROM sync_times WHERE kind = '$kind' AND uid = $uid AND field = '$field' AND $condition; " +
        "INSERT INTO sync_times (kind, uid, field, at) " +
        "SELECT '$kind', $uid, '$field', $NOW " +
        "WHERE $uid IS NOT NULL AND $condition; "

    // Clears the deletion stamps of a uid that is present again, unless quiet.
    private fun forget(kind: String, uid: String) =
        "DELETE FROM sync_times WHERE kind = '$kind' AND uid = $uid " +
        "AND field IN ('deleted', 'dropped') AND $LOUD; "

    // Dropping first lets every open recreate the trigger in its current shape.
    private fun trigger(name: String, header: String, body: String) = listOf(
        "DROP TRIGGER IF EXISTS $name",
        "CREATE TRIGGER $name $header BEGIN $body END"
    )

    /**
     * Builds the insert, delete and per-field update triggers for one table. Each trigger is named
     * sync_<table>_<suffix>, so every table and field group gets its own name, which the drop and
     * create in trigger replace on each open.
     */
    private fun triggers(t: Table): List<String> {
        // The subquery runs when the trigger fires, so in the insert body it sees the uid that the
        // preceding INSERT into sync_rows has just written.
        val s = uidOf(t.kind, "NEW.id")
        // Nothing here removes the sync_rows entry, so the deleted row's uid can still be looked
        // up and stamped.
        val old = uidOf(t.kind, "OLD.id")
        // A local insert of a row that still carries a 'deleted' stamp is
        // stamped as restored.
        val restored = "$LOUD AND EXISTS " +
            "(SELECT 1 FROM sync_times WHERE kind = '${t.kind}' AND uid = $s AND field = 'deleted')"
        // Order in the insert body matters: the sync_rows row is created first, or an existing one
        // is kept so a returning id keeps its uid. Next, the restored check reads the 'deleted'
        // stamp while it is still present. Only then does forget remove that stamp. Swapping the
        // last two steps would mean 'restored' is never stamped.
        val result = trigger(
            "sync_${t.name}_insert", "AFTER INSERT ON ${t.name}",
            "INSERT INTO sync_rows (kind, localId, uid) SELECT '${t.kind}', NEW.id, $NEW_UID " +
            "WHERE NOT EXISTS (SELECT 1 FROM sync_rows WHERE kind = '${t.kind}' AND localId = NEW.id); " +
            stamp(t.kind, s, "restored", restored) +
            forget(t.kind, s)
        ) + trigger(
            "sync_${t.name}_delete", "AFTER DELETE ON ${t.name} WHEN $LOUD",
            stamp(t.kind, old, "deleted")
        )
        // Each entry of fields yields one update trigger, so a table with an empty map, such as
        // quiz_answers, gets none.
        val updates = t.fields.flatMap { (field, columns) ->
            // One trigger per field group; it fires only when a column of the
            // group actually changed.
            val changed = columns.joinToString(" OR ") { "OLD.$it IS NOT NEW.$it" }
            // For games, an update whose new record is '' is not stamped, even when body columns
            // changed.
            val extra = t.onlyIf?.let { " AND $it" } ?: ""
            // AFTER UPDATE OF fires for any update naming a listed column. The WHEN clause then
            // drops writes where every column kept its value, and IS NOT treats two NULLs as
            // equal.
            trigger(
                "sync_${t.name}_$field",
                "AFTER UPDATE OF ${columns.joinToString()} ON ${t.name} " +
                "WHEN $LOUD AND ($changed)$extra",
                stamp(t.kind, s, field)
            )
        }
        // The insert and delete pairs come first, then one drop-and-create pair for each field
        // group.
        return result + updates
    }

    // Link events are uid('position')/uid('category')  - the refs resolve through
    // sync_rows, and an insert forgets any delete of the same pair.
    private fun linkUid(row: String) =
        "(SELECT p.uid || '/' || c.uid FROM sync_rows p, sync_rows c " +
        "WHERE p.kind = 'position' AND p.localId = $row.positionId " +
        "AND c.kind = 'category' AND c.localId = $row.categoryId)"

    /**
     * If either endpoint has no sync_rows entry, the join returns no row and the uid is NULL, so
     * stamp's guard inserts nothing. Both triggers are gated by LOUD as a whole, so quiet mode
     * records neither linking nor unlinking.
     */
    private fun linkTriggers() = trigger(
        "sync_link_insert", "AFTER INSERT ON position_categories WHEN $LOUD",
        forget("link", linkUid("NEW")) + stamp("link", linkUid("NEW"), "linked")
    ) + trigger(
        "sync_link_delete", "AFTER DELETE ON position_categories WHEN $LOUD",
        stamp("link", linkUid("OLD"), "deleted")
    )

    // Gives a uid to every id in the column that does not have one yet, such as
    // rows written before the tracking existed.
    private fun backfill(kind: String, table: String, column: String, condition: String = "1") =
        "INSERT INTO sync_rows (kind, localId, uid) " +
        "SELECT '$kind', x.id, $NEW_UID FROM (SELECT DISTINCT $column AS id FROM $table WHERE $condition) x " +
        "WHERE NOT EXISTS (SELECT 1 FROM sync_rows r WHERE r.kind = '$kind' AND r.localId = x.id)"

    /**
     * name is the SQL table and kind is the label stored in sync_rows and sync_times. fields maps
     * a stamp field name to the columns that set it off, and onlyIf is an extra WHEN condition
     * written in NEW terms.
     */
    private class Table(
        val name: String,
        val kind: String,
        val fields: Map<String, List<String>> = emptyMap(),
        val onlyIf: String? = null
    )

    /**
     * A group name serves as both the stamp's field value and the trigger-name suffix, so names
     * must be unique within a table.
     */
    private val tables = listOf(
        // The 'body' group bundles the match's header fields into one stamp.
        Table("matches", "match", mapOf(
            "stats" to listOf("inStats"),
            "fav" to listOf("favourite"),
            "body" to listOf("finishedAt", "status", "humanScore", "cpuScore", "winner", "games", "humanPerformance", "cpuPerformance", "blundersBoth")
        )),
        // Updates of games with an empty record are not stamped.
        Table("games", "game", mapOf(
            "body" to listOf("winner", "winType", "points", "summary", "record", "originalRecord", "originalSummary")
        ), onlyIf = "NEW.record <> ''"),
        Table("blunders", "blunder", mapOf(
            "body" to listOf("error", "record", "marked", "opponent")
        )),
        Table("categories", "category", mapOf(
            "body" to listOf("name", "sort", "filter", "autoAdd")
        )),
        // Each field group of a position is stamped on its own.
        Table("positions", "position", mapOf(
            "note" to listOf("note"),
            "answer" to listOf("myAnswer"),
            "played" to listOf("played"),
            "labels" to listOf("labels"),
            "learned" to listOf("learnedAt"),
            "quiz" to listOf("lastRight", "lastNeutral", "lastTrend", "lastAnswer", "quizRight", "quizWrong", "quizNeutral"),
            "analysis" to listOf("analysis")
        )),
        Table("position_sets", "set", mapOf(
            "body" to listOf("name", "bottomName", "topName", "matchLength")
        )),
        Table("set_positions", "setpos", mapOf(
            "body" to listOf("analysis", "lastRight", "lastNeutral", "lastAnswer", "played")
        )),
        // Answers get uids and insert/delete tracking but no field stamps.
        Table("quiz_answers", "answer")
    )

    /**
     * The control row is ensured first, so LOUD has a row to read. Each string is a separate
     * statement.
     */
    val onOpen: List<String> = buildList {
        // Make sure the single quiet-flag row exists and switch it off.
        add("INSERT INTO sync_control (id, quiet) " +
            "SELECT 0, 0 WHERE NOT EXISTS (SELECT 1 FROM sync_control)")
        // Runs even when the row already existed, so a quiet flag left set is cleared on every
        // open.
        add("UPDATE sync_control SET quiet = 0")
        // Because each trigger is dropped and then recreated, an edited column list takes effect
        // on the next open.
        tables.forEach { addAll(triggers(it)) }
        addAll(linkTriggers())
        // The NOT EXISTS in backfill keeps repeated opens from giving an id a second uid.
        tables.forEach { add(backfill(it.kind, it.name, "id")) }
        // Gives a match uid to every matchId referenced by blunders, whether or not a matches row
        // with that id exists.
        add(backfill("match", "blunders", "matchId"))
        // Answers whose positionId is 0 or below are skipped, so no position uid is made for them.
        add(backfill("position", "quiz_answers", "positionId", "positionId > 0"))
    }
}
