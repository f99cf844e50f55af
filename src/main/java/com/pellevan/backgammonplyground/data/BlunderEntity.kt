/*
 * Defines one stored blunder row, which kotlinx.serialization can also encode, keyed by an id that
 * Room generates when it is left at 0.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * The unique index allows one row per matchId, gameNumber and decisionIndex, so a second insert of
 * the same triple conflicts.
 */
@Serializable
@Entity(tableName = "blunders",
        indices = [Index(value = ["matchId", "gameNumber", "decisionIndex"],
                         unique = true)])
/**
 * Column defaults of 0 let existing rows read false for opponent and marked.
 */
data class BlunderEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val matchId: Long,
    val gameNumber: Int,
    val decisionIndex: Int,
    val playedAt: Long,
    val matchLength: Int,
    val cpuLevel: String,
    val error: Float,
    val record: String,
    @ColumnInfo(defaultValue = "0") val opponent: Boolean = false,
    @ColumnInfo(defaultValue = "0") val marked: Boolean = false,
)
