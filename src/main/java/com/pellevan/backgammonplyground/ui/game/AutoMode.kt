package com.pellevan.backgammonplyground.ui.game

// How a game is played out automatically.
private enum class AutoMode { FINISH, DEBUG }
