/*
 * Room table of categories that kotlinx.serialization can also encode; an id of 0 lets Room
 * generate the key, and autoAdd defaults to false.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Serializable
@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val sort: Int = 0,
    val filter: String? = null,
    @ColumnInfo(defaultValue = "0") val autoAdd: Boolean = false
)
