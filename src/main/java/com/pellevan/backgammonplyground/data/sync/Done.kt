package com.pellevan.backgammonplyground.data.sync

import kotlinx.serialization.Serializable

/** End of one sync. */
@Serializable
data class Done(val summary: SyncSummary)
