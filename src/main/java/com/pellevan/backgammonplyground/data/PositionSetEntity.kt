/*
 * Defines one row of the Room table position_sets, which can also be serialized with
 * kotlinx.serialization, holding a named, timestamped set with optional match details.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Leaving id at 0 lets Room generate the key on insert; the player names default to empty and
 * matchLength defaults to 0.
 */
@Serializable
@Entity(tableName = "position_sets")
data class PositionSetEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val createdAt: Long,
    val fromMatch: Boolean = false,
    val bottomName: String = "",
    val topName: String = "",
    val matchLength: Int = 0
)
