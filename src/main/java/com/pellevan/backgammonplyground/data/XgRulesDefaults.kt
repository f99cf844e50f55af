package com.pellevan.backgammonplyground.data

/**
 * Error-rate presets, as CPU error levels.
 */
private object XgRulesDefaults {
    /** 2% error level. */
    const val ERROR = 0.02f

    /** 8% error level. */
    const val BLUNDER = 0.08f
}
