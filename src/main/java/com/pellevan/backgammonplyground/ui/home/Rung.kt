package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.core.Depth

/**
 * One rung of the strength ladder: a [depth] together with its [ratio].
 */
internal class Rung(val depth: Depth, val ratio: Double)
