package com.pellevan.backgammonplyground.data.sync

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Room row holding the phone's sync control flag. */
@Entity(tableName = "sync_control")
data class SyncControlEntity(
    @PrimaryKey val id: Int = 0,
    val quiet: Boolean = false,
)
