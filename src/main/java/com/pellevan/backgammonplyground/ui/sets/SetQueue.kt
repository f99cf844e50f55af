/*
 * Keeps positions waiting for analysis in insertion order, each tagged with its set, plus a
 * per-set count of positions queued while the set stays active. add appends new positions, next
 * only peeks at the head, and finished removes a position once done. All methods are synchronized
 * on the instance.
 */
package com.pellevan.backgammonplyground.ui.sets

/**
 * FIFO of positions waiting for analysis, each mapped to the set it belongs to. Adding a set
 * only queues positions that are not already waiting.
 */
class SetQueue {

    /**
     * Position id to set id; the first entry is the next to submit.
     */
    private val queue = LinkedHashMap<Long, Long>()
    private val totals = HashMap<Long, Int>()

    /** Queue the set's positions behind anything already waiting; returns how many were added. */
    @Synchronized
    fun add(setId: Long, positionIds: List<Long>): Int {
        // Positions already waiting under any set are skipped, so adding [5, 5, 7] while 7 waits
        // queues only 5.
        val fresh = positionIds.distinct().filter { it !in queue }
        fresh.forEach { queue[it] = setId }
        if (fresh.isNotEmpty()) totals[setId] = (totals[setId] ?: 0) + fresh.size
        return fresh.size
    }

    /** Stop a set: drop whatever of it is still waiting. */
    @Synchronized
    fun stop(setId: Long) {
        queue.entries.removeAll { it.value == setId }
        totals.remove(setId)
    }

    /** The position to submit next — the head of the queue, paired with its set. */
    @Synchronized
    fun next(): Pair<Long, Long>? = queue.entries.firstOrNull()?.let { it.key to it.value }

    /** Mark a position finished; a set with nothing left drops out of the progress table. */
    @Synchronized
    fun finished(positionId: Long) {
        val setId = queue.remove(positionId) ?: return
        // The total stays while any position of the set still waits.
        if (setId !in queue.values) totals.remove(setId)
    }

    /** Per-set progress — waiting of total queued. */
    @Synchronized
    fun progress(): Map<Long, SetProgress> =
        totals.mapValues { (setId, total) ->
            SetProgress(queue.values.count { it == setId }, total)
        }
}
