package com.pellevan.backgammonplyground.data

/** Parsed result of an import, plus its category summary. */
data class ImportPreview(
    val positions: List<PositionRecord>,
    val categories: List<String>,
    val skipped: Int = 0,
) {
    /** How many of the parsed positions carry no category. */
    val uncategorized: Int get() = positions.count { it.categories.isEmpty() }
}
