/*
 * Holds the shared JSON settings and picks matches to drop once the total count passes max. The
 * excess is counted over all matches, but only non-zero-status ones are returned: for example, 12
 * matches with max 10 gives the two oldest by startedAt.
 */
package com.pellevan.backgammonplyground.data

import kotlinx.serialization.json.Json

/**
 * Skips unknown keys and writes default values when encoding.
 */
val appJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

// Oldest non-zero-status matches that exceed the allowed total of `max`.
fun matchesOverLimit(all: List<MatchEntity>, max: Int): List<MatchEntity> =
    all.filter { it.status != 0 }.sortedBy { it.startedAt }.take((all.size - max).coerceAtLeast(0))
