/*
 * Describes one row with liveness, named times and key; latest gives 0 when only "deleted" or
 * "dropped" times exist.
 */
package com.pellevan.backgammonplyground.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class RowInfo(
    val kind: String,
    val uid: String,
    val live: Boolean = true,
    val times: Map<String, Long> = emptyMap(),
    val key: String = "",
) {
    /**
     * Built fresh on each access; equal kind and uid give equal Refs.
     */
    val ref get() = Ref(kind, uid)
    /** Latest of the non-deletion times. */
    val latest: Long get() = times.filterKeys { it != "deleted" && it != "dropped" }.values.maxOrNull() ?: 0L
}
