/*
 * Captures the board, converts it to a Skia bitmap and renders it through
 * PositionShare.withAnalysis with no lines and a null XGID. The output is then shared under the
 * name "board".
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.ui.graphics.asSkiaBitmap
import com.pellevan.backgammonplyground.data.ErrorUnit

/** Shares the captured board as an image under [title], without analysis lines. */
suspend fun shareCommandBoard(
    capture: BoardCapture, title: String, unit: ErrorUnit,
    checkers: PositionShare.ScoreCheckers?,
) {
    val image = capture.image()
    val out = PositionShare.withAnalysis(
        image.asSkiaBitmap(), title, emptyList(), xgid = null, unit = unit, checkers = checkers,
    )
    PositionShare.image(out, "board")
}
