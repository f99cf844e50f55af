package com.pellevan.backgammonplyground.ui.deepdive

/** One filled block in 0..1 space (tray width×height = 1×1) for a candidate cell. */
internal data class GridPart(val x: Float, val y: Float, val w: Float, val h: Float, val slot: Int)
