/*
 * Maps each move-quality severity to a display color, choosing between two tones by the dark flag
 * the caller passes for the active theme.
 */
package com.pellevan.backgammonplyground.ui.theme

import androidx.compose.ui.graphics.Color
import com.pellevan.backgammonplyground.core.Severity

// Move-quality palette by severity; the dark-theme variants are lighter tones.
object Quality {
    /**
     * The when is exhaustive over Severity, so adding a severity fails compilation until it gets a
     * color pair.
     */
    fun color(s: Severity, dark: Boolean): Color = when (s) {
        Severity.BLUNDER -> if (dark) Color(0xFFFF6B5E) else Color(0xFFC62828)
        Severity.ERROR -> if (dark) Color(0xFFFFB74D) else Color(0xFFE65100)
        Severity.INACCURACY -> if (dark) Color(0xFFFFE082) else Color(0xFF8D6E00)
        Severity.NONE -> if (dark) Color(0xFF81C784) else Color(0xFF2E7D32)
    }
}
