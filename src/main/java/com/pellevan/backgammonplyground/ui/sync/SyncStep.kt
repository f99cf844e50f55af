/*
 * Models a sync's progress as a closed set of states, so any exhaustive when over SyncStep must
 * handle all five.
 */
package com.pellevan.backgammonplyground.ui.sync

import com.pellevan.backgammonplyground.data.sync.SyncSession

/** Where a sync stands: starting, waiting, working, done, or failed. */
sealed interface SyncStep {
    /**
     * Carries no data, so all uses share one instance.
     */
    data object Starting : SyncStep

    /** Waiting for a peer; [firewall] is optional. */
    data class Waiting(val link: String, val address: String, val firewall: String?) : SyncStep

    /** Syncing with [peer], currently at [stage]. */
    data class Working(val peer: String, val stage: String) : SyncStep

    data class Done(val result: SyncSession.Result) : SyncStep

    data class Failed(val message: String) : SyncStep
}
