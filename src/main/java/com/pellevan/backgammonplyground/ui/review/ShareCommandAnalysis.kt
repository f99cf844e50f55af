/*
 * Forwards every argument unchanged to PositionShare.analysisImage. That call takes the capture
 * itself rather than a bitmap, so no image conversion happens here.
 */
package com.pellevan.backgammonplyground.ui.review

import com.pellevan.backgammonplyground.data.ErrorUnit

/** Shares the captured board together with its analysis [lines] as an image. */
suspend fun shareCommandAnalysis(
    capture: BoardCapture, title: String, lines: List<PositionShare.Line>, xgid: String?,
    unit: ErrorUnit, playedTag: String, analysisLabel: String?,
    checkers: PositionShare.ScoreCheckers?, chances: Boolean,
) {
    PositionShare.analysisImage(
        capture, title, lines, xgid, unit, playedTag, analysisLabel, checkers, chances,
    )
}
