package com.pellevan.backgammonplyground.ui.positions

/** True once the flag is false. */
private val isFalse: suspend (Boolean) -> Boolean = { !it }
