/*
 * Room stores one row per position in a set in the set_positions table, and kotlinx serialization
 * can encode the same rows; each row holds an XGID string plus per-position flags and answer
 * state.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * The setId index speeds fetching all positions of one set; an id left at 0 lets Room assign a new
 * key on insert.
 */
@Entity(
    tableName = "set_positions",
    indices = [Index("setId")],
)
@Serializable
data class SetPositionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val setId: Long,
    val number: Int,
    val xgid: String,
    val doubled: Boolean = false,
    val beavers: Boolean = false,
    val bottomDecides: Boolean = true,
    val analysis: String? = null,
    val lastRight: Boolean? = null,
    val lastNeutral: Boolean = false,
    val played: String? = null,
    val lastAnswer: String? = null,
)
