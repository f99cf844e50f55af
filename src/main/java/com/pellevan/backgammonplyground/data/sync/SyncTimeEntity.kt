package com.pellevan.backgammonplyground.data.sync

import androidx.room.Entity

/**
 * The time a field of an item was last changed, keyed by kind, uid and field.
 */
@Entity(tableName = "sync_times", primaryKeys = ["kind", "uid", "field"])
data class SyncTimeEntity(
    val kind: String,
    val uid: String,
    val field: String,
    val at: Long,
)
