/*
 * Maps a move's severity to the color of its arrow on the board.
 */
package com.pellevan.backgammonplyground.ui.board

import androidx.compose.ui.graphics.Color
import com.pellevan.backgammonplyground.core.Severity

/** Colors for move arrows; [forSeverity] picks one by the move's severity. */
object ArrowColors {
    val best = Color(0xFF2ECC71)
    val inaccuracy = Color(0xFFFFE066)
    val error = Color(0xFFFFA43A)
    val blunder = Color(0xFFFF4D4D)
    /**
     * forSeverity never returns neutral, so it is reached only by direct reference.
     */
    val neutral = Color(0xFF6EC1FF)

    fun forSeverity(s: Severity): Color = when (s) {
        // NONE maps to best, so moves with no severity draw green.
        Severity.NONE -> best
        Severity.INACCURACY -> inaccuracy
        Severity.ERROR -> error
        Severity.BLUNDER -> blunder
    }
}
