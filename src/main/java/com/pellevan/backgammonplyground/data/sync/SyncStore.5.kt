/*
 * Applies a sync plan through the dao inside one transaction, running deletions, then incoming
 * rows in a fixed table order, then links, while tallying each change by kind into a summary.
 */
package com.pellevan.backgammonplyground.data.sync

class SyncStore(private val dao: SyncDao) {

    /**
     * Three tallies keyed by kind; one Counts lives for a single apply call, and its maps are
     * passed straight into the summary.
     */
    private class Counts {
        val added = HashMap<String, Int>()
        val changed = HashMap<String, Int>()
        val removed = HashMap<String, Int>()

        // Bumps the tally for [kind] and returns the count it had before, if any.
        fun HashMap<String, Int>.one(kind: String): Int? =
            put(kind, (get(kind) ?: 0) + 1)
    }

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
            // Deletions run in ascending deleteOrder, and equal orders keep their plan order
            // because sortedBy is stable.
            for (d in plan.delete.sortedBy { it.deleteOrder }) counts.delete(d)

            val takeOrder = listOf(
                "match", "game", "blunder", "category",
                "position", "set", "setpos", "answer"
            )
            // A table missing from takeOrder gets index -1, so its rows sort before "match".
            rows.sortedBy { takeOrder.indexOf(it.table) }.forEach { row ->
                val arriving = row.copy(times = SyncPlan.times(row.times, offset))
                counts.take(arriving)
            }
            plan.link.forEach { (ref, at) -> counts.link(ref, at) }
            dao.setQuiet(false)
        }
        return SyncSummary(counts.added, counts.changed, counts.removed)
    }

}
