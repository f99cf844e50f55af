/*
 * Waits for a job to finish, then shares the view model's current position as a decision analysis
 * image.
 */
package com.pellevan.backgammonplyground.ui.position

import com.pellevan.backgammonplyground.data.ErrorUnit
import com.pellevan.backgammonplyground.ui.review.BoardCapture
import com.pellevan.backgammonplyground.ui.review.PositionShare
import kotlinx.coroutines.Job

private suspend fun sharePositionDecision(
    job: Job,
    vm: PositionViewModel,
    capture: BoardCapture,
    unit: ErrorUnit,
    away: Boolean,
) {
    job.join()
    val s = vm.state.value
    val lines = shareLines(s)
    // With no share lines there is nothing to show, so no image is produced.
    if (lines.isNotEmpty()) {
        PositionShare.analysisImage(capture, shareTitle(vm, away), lines, vm.exportId(true), unit, "decision", shareLabel(s))
    }
}
