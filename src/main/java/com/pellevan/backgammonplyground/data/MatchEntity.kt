/*
 * Describes one stored match as a Room row in the "matches" table, also serializable with
 * kotlinx.serialization, holding its settings, scores, result, rating values and flags.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * The default id of 0 lets Room assign the key on insert. The last five flags carry SQL column
 * defaults that match their Kotlin defaults, stored as 1 for true and 0 for false.
 */
@Serializable
@Entity(tableName = "matches")
data class MatchEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val startedAt: Long,
    val finishedAt: Long? = null,
    val length: Int,
    val cpuLevel: String,
    val useCube: Boolean,
    val jacoby: Boolean,
    val crawford: Boolean,
    val humanScore: Int = 0,
    val cpuScore: Int = 0,
    val winner: Int? = null,
    val status: Int = 0,
    val games: Int = 0,
    val eloBefore: Double? = null,
    val eloAfter: Double? = null,
    val humanPerformance: String? = null,
    val cpuPerformance: String? = null,
    @ColumnInfo(defaultValue = "1")
    val inStats: Boolean = true,
    @ColumnInfo(defaultValue = "0")
    val recordsCleared: Boolean = false,
    @ColumnInfo(defaultValue = "0")
    val imported: Boolean = false,
    @ColumnInfo(defaultValue = "0")
    val blundersBoth: Boolean = false,
    @ColumnInfo(defaultValue = "0")
    val favourite: Boolean = false
)
