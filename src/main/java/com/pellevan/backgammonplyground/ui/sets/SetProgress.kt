package com.pellevan.backgammonplyground.ui.sets

/** A set analysis's progress: [left] positions out of [total]. */
data class SetProgress(val left: Int, val total: Int)
