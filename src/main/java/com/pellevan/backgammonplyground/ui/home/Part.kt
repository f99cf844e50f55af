package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.data.CustomBoard

/**
 * One editable field of a [CustomBoard]: its [label], how to read its value with
 * [get], and how to write a new value back into a board with [set].
 */
internal class Part(
    val label: String,
    val get: (CustomBoard) -> Long,
    val set: (CustomBoard, Long) -> CustomBoard,
)
