/*
 * The Mark button's icon: a blot, one checker standing alone on a point, drawn in code as a rim
 * around a solid centre. It is drawn in black so Icon's tint colours it.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

val blotIcon: ImageVector = ImageVector.Builder(
    name = "Blot",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f
).apply {
    // The checker's rim: a ring of radius 9 around the centre, drawn as two half arcs.
    addPath(
        pathData = PathBuilder().apply {
            moveTo(3f, 12f)
            arcTo(9f, 9f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 21f, y1 = 12f)
            arcTo(9f, 9f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 3f, y1 = 12f)
            close()
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 2f,
    )
    // The checker's face: a solid disc of radius 5.
    addPath(
        pathData = PathBuilder().apply {
            moveTo(7f, 12f)
            arcTo(5f, 5f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 17f, y1 = 12f)
            arcTo(5f, 5f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 7f, y1 = 12f)
            close()
        }.nodes,
        fill = SolidColor(Color.Black),
    )
}.build()
