/*
 * Bundles every color a board is drawn with, together with the checker style, into one value.
 * Themes build it and renderers read it. checkerStyle defaults to rimmed when it is not given.
 */
package com.pellevan.backgammonplyground.ui.board

import androidx.compose.ui.graphics.Color
import com.pellevan.backgammonplyground.data.CheckerSide
import com.pellevan.backgammonplyground.data.CheckerStyle

/**
 * Colors one board renders in.
 */
data class BoardColors(
    val frame: Color,
    val surface: Color,
    val pointLight: Color,
    val pointDark: Color,
    val human: Color,
    val humanRim: Color,
    val cpu: Color,
    val cpuRim: Color,
    val humanPip: Color,
    val cpuPip: Color,
    val highlight: Color,
    val lastMove: Color,
    val label: Color,
    val tray: Color,
    val checkerStyle: CheckerStyle = CheckerStyle.RIMMED,
) {
    /**
     * Each call to gray rebuilds the palette from the matts theme's colors for the first checker
     * side with rimmed checkers. It therefore follows any change to that theme.
     */
    companion object {
        /** Gray palette, taken from the Matts theme. */
        fun gray(): BoardColors = BoardThemes.matts.colors(CheckerSide.FIRST, CheckerStyle.RIMMED)
    }
}
