@file:JvmName("DiveColoursKt")

package com.pellevan.backgammonplyground.ui.deepdive

import androidx.compose.ui.graphics.Color

/** Default colour for the doubling-cube double action. */
internal val DoubleYellow = Color(0xFFFFBE26)
