/*
 * Forwards to PositionShare.analysisImage with the played tag fixed to "you" and label passed as
 * the analysis label.
 */
package com.pellevan.backgammonplyground.ui.review

import com.pellevan.backgammonplyground.data.ErrorUnit

suspend fun sharePositionAnalysis(
    capture: BoardCapture, title: String, lines: List<PositionShare.Line>,
    xgid: String?, unit: ErrorUnit, label: String?,
    checkers: PositionShare.ScoreCheckers?, chances: Boolean,
) {
    PositionShare.analysisImage(
        capture, title, lines, xgid, unit, "you", label, checkers, chances,
    )
}
