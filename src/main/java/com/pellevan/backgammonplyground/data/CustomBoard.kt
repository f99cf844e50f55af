package com.pellevan.backgammonplyground.data

import kotlinx.serialization.Serializable

/**
 * A user-made board palette: a name plus one colour value per board part.
 */
@Serializable
data class CustomBoard(
    val name: String,
    val frame: Long, val surface: Long,
    val pointLight: Long, val pointDark: Long,
    val mine: Long, val theirs: Long,
    val numbers: Long, val highlight: Long,
)
