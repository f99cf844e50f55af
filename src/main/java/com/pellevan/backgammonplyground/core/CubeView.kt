package com.pellevan.backgammonplyground.core

/** The cube's position seen from the player: centred, mine or theirs. */
enum class CubeView { CENTRED, MINE, THEIRS }
