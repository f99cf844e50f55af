package com.pellevan.backgammonplyground.data

/** Filter for the statistics: match type and time period. */
data class StatsFilter(val type: MatchTypeFilter = MatchTypeFilter.ALL, val period: PeriodFilter = PeriodFilter.ALL)
