/*
 * Picks the blue or orange color for a chart series, with separate shades for the light and dark
 * themes.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.pellevan.backgammonplyground.ui.theme.isDarkTheme

/**
 * Colors of the chart's two series, with separate variants for the dark theme.
 */
object ChartColors {

    /** Series [i] color: 0 = the first series, any other index = the second. */
    @Composable
    fun series(i: Int): Color {
        val dark = isDarkTheme()
        // Every index other than 0, including negative ones, falls to the orange branch.
        return if (i == 0) {
            if (dark) Color(0xFF3987E5) else Color(0xFF2A78D6) // blue
        } else {
            if (dark) Color(0xFFD95926) else Color(0xFFEB6834) // orange
        }
    }
}
