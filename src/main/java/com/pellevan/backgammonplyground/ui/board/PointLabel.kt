package com.pellevan.backgammonplyground.ui.board

import androidx.compose.ui.graphics.Color

/** A label on a point: [text] in [ink] on [fill]; [ring] is off by default. */
data class PointLabel(val text: String, val fill: Color, val ink: Color, val ring: Boolean = false)
