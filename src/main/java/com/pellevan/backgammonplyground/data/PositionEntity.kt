/*
 * Defines one saved position as a Room row in the "positions" table, also serializable with
 * kotlinx.serialization, holding the xgid string, notes, analysis and per-position quiz tallies.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * An id of 0 lets Room generate the key on insert. The defaultValue columns get that SQL default
 * when written without them, and lastNeutral uses "0" because Room stores Boolean as an integer.
 */
@Serializable
@Entity(tableName = "positions")
data class PositionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val xgid: String,
    val doubled: Boolean = false,
    val beavers: Boolean = false,
    val note: String = "",
    val source: String = "",
    val savedAt: Long,
    val analysis: String? = null,
    val myAnswer: String? = null,
    val lastRight: Boolean? = null,
    @ColumnInfo(defaultValue = "") val labels: String = "",
    val played: String? = null,
    val lastAnswer: String? = null,
    @ColumnInfo(defaultValue = "0") val quizRight: Int = 0,
    @ColumnInfo(defaultValue = "0") val quizWrong: Int = 0,
    @ColumnInfo(defaultValue = "0") val quizNeutral: Int = 0,
    @ColumnInfo(defaultValue = "0") val lastNeutral: Boolean = false,
    val lastTrend: String? = null,
    val learnedAt: Long? = null,
)
