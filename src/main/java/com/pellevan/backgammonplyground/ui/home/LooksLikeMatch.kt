/*
 * A quick test of whether raw text looks like a match, used to sort opened files between the
 * Match Library and My positions.
 */
package com.pellevan.backgammonplyground.ui.home

// A match text needs both an "N point match" header line and at least one "Game N" line.
fun looksLikeMatch(text: String): Boolean =
    Regex("""^\s*\d+\s+point\s+match""", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)).containsMatchIn(text) &&
        Regex("""^\s*Game\s+\d+""", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)).containsMatchIn(text)
