/*
 * Defines one serializable sync record holding a kind string, a uid, a map of named timestamps, an
 * optional parent reference with a flag, and a nullable slot for each entity type, so all these
 * rows share one shape.
 */
package com.pellevan.backgammonplyground.data.sync

import com.pellevan.backgammonplyground.data.BlunderEntity
import com.pellevan.backgammonplyground.data.CategoryEntity
import com.pellevan.backgammonplyground.data.GameEntity
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.data.PositionEntity
import com.pellevan.backgammonplyground.data.PositionSetEntity
import com.pellevan.backgammonplyground.data.QuizAnswerEntity
import com.pellevan.backgammonplyground.data.SetPositionEntity
import kotlinx.serialization.Serializable

/**
 * Every field after uid has a default, so decoding accepts input that omits them, and each entity
 * type must itself be serializable.
 */
@Serializable
data class RowData(
    val kind: String,
    val uid: String,
    val times: Map<String, Long> = emptyMap(),
    val parent: String = "",
    val parentIsSetPosition: Boolean = false,
    val match: MatchEntity? = null,
    val game: GameEntity? = null,
    val blunder: BlunderEntity? = null,
    val category: CategoryEntity? = null,
    val position: PositionEntity? = null,
    val set: PositionSetEntity? = null,
    val setPosition: SetPositionEntity? = null,
    val answer: QuizAnswerEntity? = null,
)
