/*
 * Two private constants, visible only within this file.
 */
package com.pellevan.backgammonplyground.ui.positions

private const val AHEAD_KEY = "quiz"

private const val AHEAD_BEHIND = 3
