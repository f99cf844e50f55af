package com.pellevan.backgammonplyground.core

/** Ranked candidates together with the index of the move that was played. */
data class RankResult(
    val candidates: List<Candidate>,
    val playedIndex: Int,
)
