package com.pellevan.backgammonplyground.data

/** Набор + число позиций — строка списка. */
data class SetCount(
    val id: Long,
    val name: String,
    val createdAt: Long,
    val fromMatch: Boolean,
    val bottomName: String,
    val topName: String,
    val matchLength: Int,
    val count: Int,
)
