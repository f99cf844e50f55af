/*
 * Shared constants for the analysis search (depth and searched-count bounds, a chance cutoff,
 * engine labels), plus plyLabel, which maps a ply count to its Depth label.
 */
@file:JvmName("AnalysisEngineKt")

package com.pellevan.backgammonplyground.core

const val MAX_PLIES = 4
const val MIN_SEARCHED = 5
const val MAX_SEARCHED = 16
const val DECIDED_CHANCE = 5e-4f

const val UNKNOWN_ENGINE = "Engine unknown"

/** Version of the analysis search itself. */
const val SEARCH_VERSION: Int = 2

const val OBSOLETE = " (obsolete)"

/** The label of the depth of [plies]. */
fun plyLabel(plies: Int): String = Depth.of(plies).label()
