package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionAnalysis
import kotlinx.serialization.Serializable

/**
 * One stored position.
 */
@Serializable
data class PositionRecord(
    val xgid: String,
    val doubled: Boolean = false,
    val beavers: Boolean = false,
    val note: String = "",
    val source: String = "",
    val categories: List<String> = emptyList(),
    val myAnswer: MyAnswer? = null,
    val analysis: PositionAnalysis? = null,
    val labels: List<String> = emptyList(),
    /**
     * The move actually played; null when not recorded.
     */
    val played: MyAnswer? = null,
)
