package com.pellevan.backgammonplyground.data

/**
 * Links a position to a named folder, optionally under a category.
 */
data class FolderLink(
    val positionId: Long,
    val name: String,
    val categoryId: Long = 0,
)
