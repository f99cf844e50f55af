package com.pellevan.backgammonplyground.ui.deepdive

/** A grid entry: its [slot] and its [loss], if any. */
data class GridEntry(val slot: Int, val loss: Float?)
