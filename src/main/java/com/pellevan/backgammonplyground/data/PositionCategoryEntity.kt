/*
 * Link row between a position and a category; the composite key allows each pair only once.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "position_categories",
    primaryKeys = ["positionId", "categoryId"],
    indices = [Index(value = ["categoryId"])],
)
data class PositionCategoryEntity(
    val positionId: Long,
    val categoryId: Long,
)
