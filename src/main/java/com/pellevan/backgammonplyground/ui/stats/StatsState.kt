/*
 * Holds the stats screen's filter, loading flag and latest report.
 */
package com.pellevan.backgammonplyground.ui.stats

import com.pellevan.backgammonplyground.data.StatsFilter
import com.pellevan.backgammonplyground.data.StatsReport

/**
 * The defaults describe the state before the first load finishes, with loading on and no report.
 */
data class StatsState(
    val loading: Boolean = true,
    val filter: StatsFilter = StatsFilter(),
    val report: StatsReport? = null,
)
