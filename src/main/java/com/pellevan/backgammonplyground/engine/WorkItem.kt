package com.pellevan.backgammonplyground.engine

/**
 * One piece of open work with its progress ([left] of [total]) and an optional
 * time estimate. [stop] stops it.
 */
data class WorkItem(
    val key: String,
    val kind: WorkKind,
    val label: String,
    val left: Int,
    val total: Int,
    val etaMs: Long? = null,
    val stop: () -> Unit,
)
