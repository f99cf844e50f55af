/*
 * Defines the serializable top-level shape of a positions export or import, bundling category
 * names and position records under a tag and version.
 */
package com.pellevan.backgammonplyground.data

import kotlinx.serialization.Serializable

/* Positions export/import file: a format tag, a version, the category names and
 * the position records. Every field has a default, so a file missing any of them
 * still decodes. */
@Serializable
data class PositionsFile(
	val format: String = FORMAT,
	val version: Int = 1,
	val categories: List<String> = emptyList(),
	val positions: List<PositionRecord> = emptyList(),
) {
	/**
	 * Because FORMAT is also the default for format, a decoded file without a tag reads as this
	 * format.
	 */
	companion object {
		/* Format tag written into every positions file. */
		const val FORMAT = "plyground-positions"
	}
}
