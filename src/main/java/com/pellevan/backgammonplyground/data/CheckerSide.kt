package com.pellevan.backgammonplyground.data

/** Which side of the checker artwork is face-up. */
enum class CheckerSide { FIRST, SECOND }
