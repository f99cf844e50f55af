package com.pellevan.backgammonplyground.ui.home

/** Best- and worst-case time in milliseconds, and whether it is only estimated. */
data class Estimate(val bestMs: Double, val worstMs: Double, val estimated: Boolean)
