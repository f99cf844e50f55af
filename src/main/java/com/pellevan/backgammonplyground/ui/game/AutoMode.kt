package com.pellevan.backgammonplyground.ui.game

// How a game is played out automatically.
internal enum class AutoMode { FINISH, DEBUG }
