/*
 * Larger win types multiply the cube value by more.
 */
package com.pellevan.backgammonplyground.core

/**
 * Win types, each with the multiplier applied to the cube value.
 */
enum class WinType(val multiplier: Int) {
    SINGLE(1),
    GAMMON(2),
    BACKGAMMON(3),
}
