package com.pellevan.backgammonplyground.ui.deepdive

/** Everything [gridParts] paints, plus whether the cell background goes grey. */
internal data class GridParts(val greyBackground: Boolean, val parts: List<GridPart>)
