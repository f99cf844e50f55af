/*
 * Two choices for when match analysis runs, each carrying the short label and the longer
 * description shown for it: BACKGROUND works alongside play, while NONE defers analysis until the
 * user asks.
 */
package com.pellevan.backgammonplyground.data

/**
 * When match analysis runs.
 * BACKGROUND -- analysis runs in the background, so play never waits for it.
 * NONE -- no automatic analysis; analyze on demand at the end of the match
 *         or in the review.
 */
enum class AnalysisTiming(val label: String, val description: String) {
    BACKGROUND("In the background", "PR and mistakes are ready when the match ends; play never waits for the analysis."),
    NONE("None", "Play at full speed and analyze later: Analyze now at the end of the match, or Analyze again in the review.")
}
