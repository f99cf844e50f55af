package com.pellevan.backgammonplyground.ui.game

// A cube question asked on the board.
private enum class CubeAsk { DOUBLE, PASS }
