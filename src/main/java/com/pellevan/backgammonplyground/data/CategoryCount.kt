/*
 * Category fields with a count added, mirroring CategoryEntity's columns plus count.
 */
package com.pellevan.backgammonplyground.data

data class CategoryCount(
    val id: Long, val name: String, val sort: Int,
    val count: Int, val filter: String? = null, val autoAdd: Boolean = false
)
