package com.pellevan.backgammonplyground.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The current match stored as JSON; the slot defaults to 0. */
@Entity(tableName = "current_match")
data class CurrentMatchEntity(
    @PrimaryKey val slot: Int = 0,
    val json: String
)
