/*
 * Lets one thread publish search progress through report while another reads the fields or cancels
 * via requestStop. Cancellation is cooperative: work halts only where stop is read, or where
 * onStop reaches it.
 */
package com.pellevan.backgammonplyground.core

import kotlin.jvm.Volatile

/**
 * Progress reporting and cooperative cancellation for the engine.  Fields are
 * volatile so they can be written and read from different threads.
 */
class SearchMonitor {
    /** Cooperative cancellation flag. */
    @Volatile var stop: Boolean = false
        /**
         * Nothing in the class resets it, so once set the monitor stays stopped.
         */
        private set

    /** What is being searched, or empty when idle. */
    @Volatile var what: String = ""; private set
    /** Completed units of the current search phase. */
    @Volatile var done: Int = 0; private set
    /** Total units of the current phase. */
    @Volatile var total: Int = 0; private set

    /** Invoked by [requestStop] after the flag is set, so a caller can abort
     *  work the cancellation flag alone can't reach. */
    @Volatile var onStop: (() -> Unit)? = null

    fun report(what: String, done: Int, total: Int) {
        // These are three separate volatile stores, so a reader may briefly see a new phase name
        // paired with the previous phase's counts.
        this.what = what; this.done = done; this.total = total
    }

    fun requestStop() {
        // The flag is set before the callback runs, so anything onStop wakes already sees stop as
        // true.
        stop = true
        onStop?.invoke()
    }
}
