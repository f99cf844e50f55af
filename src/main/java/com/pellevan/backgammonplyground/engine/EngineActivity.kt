/*
 * Per-activity record; engine is @Volatile so a swap on one thread is visible to other threads.
 */
package com.pellevan.backgammonplyground.engine

/** One registered engine activity; [engine] is the search engine it currently uses, if any. */
class EngineActivity(val id: Long, val kind: ActivityKind, val what: String, val owned: Boolean, val label: EngineLabel? = null) {
    @Volatile var engine: SearchEngine? = null
}
