/*
 * Defines the Room row for one finished game, stored in table games and also serializable with
 * kotlinx.serialization.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * An id of 0 lets Room assign a new key on insert, and the matchId index speeds queries by match.
 */
@Serializable
@Entity(tableName = "games", indices = [Index("matchId")])
data class GameEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val matchId: Long,
    val number: Int,
    val finishedAt: Long,
    val winner: Int,
    val winType: String,
    val points: Int,
    val summary: String,
    val record: String,
    val scoreBeforeHuman: Int,
    val scoreBeforeCpu: Int,
    val originalRecord: String? = null,
    val originalSummary: String? = null
)
