/*
 * Defines a Room table of quiz answers that is also serializable, indexed on the answer time and
 * on the position id so queries by either column need no full table scan.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * QuizAnswerEntity stores one quiz answer, tied to its position by id.
 */
@Serializable
@Entity(
    tableName = "quiz_answers",
    indices = [
        Index(value = ["at"]),
        Index(value = ["positionId"])
    ]
)
data class QuizAnswerEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val at: Long,
    val positionId: Long,
    val verdict: String,
    val error: Float,
    val cube: Boolean,
    val match: Boolean,
    val answer: String? = null,
)
