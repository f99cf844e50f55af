package com.pellevan.backgammonplyground.data

/**
 * PrPoint is a time-series data point; the timestamp is stored as a long.
 */
data class PrPoint(
    val time: Long,
    val pr: Double,
    val checkerPr: Double?,
    val cubePr: Double?,
    val length: Int,
)
