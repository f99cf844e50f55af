package com.pellevan.backgammonplyground.ui.game

// An on-board request for dice.
// `opening` marks the opening roll; `player` is the player the request is for.
data class DiceRequest(val opening: Boolean, val player: Int)
