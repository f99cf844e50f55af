package com.pellevan.backgammonplyground.engine

/** Progress of a running search. */
data class SearchProgress(
    val id: Long, val waiting: Waiting, val what: String,
    val done: Int, val total: Int,
    val startedAt: Long, val limitMs: Long
)
