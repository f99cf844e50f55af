/*
 * Serializable list of row entries plus prefs, which default when absent.
 */
package com.pellevan.backgammonplyground.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class Manifest(val rows: List<RowInfo>, val prefs: Prefs = Prefs())
