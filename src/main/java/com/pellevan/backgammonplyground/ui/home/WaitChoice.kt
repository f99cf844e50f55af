package com.pellevan.backgammonplyground.ui.home

/** A Wait option: its title, its note, and the chequer and cube ply counts. */
internal data class WaitChoice(val title: String, val note: String, val checkerPlies: Int, val cubePlies: Int)
