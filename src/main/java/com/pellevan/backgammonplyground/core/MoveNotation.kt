/*
 * Builds a compact notation string for a move in three passes. First it replays each step on a
 * local board to record which steps hit. Then it links steps into chains where one step starts on
 * the point another ended. Finally it counts identical chain tokens. The variable b moves forward
 * step by step, so each hit check sees the position left by the steps before it.
 */
package com.pellevan.backgammonplyground.core

/**
 * Renders a multi-step Move as a compact notation string. The steps of the move
 * are applied one by one to the supplied [board] so we know which of them hit.
 * Steps where one lands on the point another starts from are merged into a
 * single chain token; identical tokens are collapsed with a count.
 */
object MoveNotation {

    /**
     * Indices -1 and 24 get names; any other index prints one higher, so index 7 prints as 8.
     */
    private fun pointName(index: Int): String = when (index) {
        OFF -> "off"
        BAR -> "bar"
        else -> (index + 1).toString()
    }

    fun format(board: Board, player: Int, move: Move): String {
        // An empty move prints a fixed phrase rather than an empty string.
        if (move.isEmpty()) return "Cannot move"

        data class S(val from: Int, val to: Int, val hit: Boolean)

        var b = board
        // The hit check must come before applyStep and follow the move's own step order, because a
        // step can depend on checkers moved or hit by earlier steps.
        val enriched = move.steps.map { s ->
            val hit = b.isHit(player, s)
            b = b.applyStep(player, s)
            S(s.from, s.to, hit)
        }

        // Group consecutive landings (s1.to == s2.from) into chains. Steps are taken
        // in source-descending order, with the destination (descending) as the tiebreaker.
        val sorted = enriched.sortedWith(
            compareByDescending<S> { it.from }
                .thenByDescending { it.to },
        ).toMutableList()
        val chains = mutableListOf<MutableList<S>>()
        // Each chain starts from the highest remaining source. It keeps taking the first remaining
        // step that begins where its last step ended, so index steps 12→7 and 7→4 print as one
        // token, 13/5.
        while (sorted.isNotEmpty()) {
            val first = sorted.removeAt(0)
            val chain = mutableListOf(first)
            while (true) {
                val last = chain.last()
                // A step that bears off (-1) ends its chain, since no step starts from off.
                if (last.to == -1) break
                val nextIdx = sorted.indexOfFirst { it.from == last.to }
                if (nextIdx < 0) break
                chain.add(sorted.removeAt(nextIdx))
            }
            chains.add(chain)
        }

        // Intermediate points are only written when a hit happens there.
        val parts = chains.map { chain ->
            buildString {
                append(pointName(chain.first().from))
                for ((idx, s) in chain.withIndex()) {
                    val (_, to, hit) = s
                    val isLast = idx == chain.lastIndex
                    if (hit || isLast) {
                        append('/')
                        append(pointName(to))
                        if (hit) append('*')
                    }
                }
            }
        }

        // Collapse duplicates: "6/4 6/4" -> "6/4(2)"
        val grouped = linkedMapOf<String, Int>()
        // The linked map keeps tokens in first-seen order while counting repeats.
        for (p in parts) grouped[p] = (grouped[p] ?: 0) + 1
        return grouped.entries.joinToString(" ") { (p, n) ->
            if (n > 1) "$p($n)" else p
        }
    }
}
