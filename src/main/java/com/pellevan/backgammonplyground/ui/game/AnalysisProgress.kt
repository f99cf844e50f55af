package com.pellevan.backgammonplyground.ui.game

// Progress of a running analysis: `left` of `total` items remain.
data class AnalysisProgress(val left: Int, val total: Int)
