/*
 * Shows a small row of markers for a dice roll, based on a signed luck score. The score is sorted
 * into zero, one or two copies of a glyph: a horseshoe icon drawn in code for positive luck, or an
 * emoji for negative luck. The whole row has one spoken description, so screen readers hear the
 * result once rather than once per glyph.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellevan.backgammonplyground.core.Labels

val HorseshoeIcon: ImageVector = ImageVector.Builder(
    name = "Horseshoe",
    defaultWidth = 16.dp,
    defaultHeight = 16.dp,
    viewportWidth = 24f,
    viewportHeight = 24f
).apply {
    // U-shaped band: up the left leg, a half circle over the top, down the right leg.
    addPath(
        pathData = PathBuilder().apply {
            moveTo(6f, 21f)
            lineTo(5f, 12f)
            // A radius of 7 exactly spans the 14-unit gap from x=5 to x=19, so the arc is a true
            // half circle that meets both legs flush.
            arcTo(7f, 7f, 0f, isMoreThanHalf = false, isPositiveArc = true, x1 = 19f, y1 = 12f)
            lineTo(18f, 21f)
        }.nodes,
        stroke = SolidColor(Color(0xFFF2B705)),
        strokeLineWidth = 4.2f,
        strokeLineCap = StrokeCap.Round
    )
    // Four nail dots, each drawn as a full circle from two half arcs.
    addPath(
        pathData = PathBuilder().apply {
            // The dot centres mirror each other across the midline x=12 (5.3 + 18.7 = 24).
            listOf(5.3f to 15f, 18.7f to 15f, 7.2f to 8f, 16.8f to 8f).forEach { (cx, cy) ->
                moveTo(cx - 0.8f, cy)
                // An arc cannot return to its own start point, so each dot is drawn as two arcs
                // that meet at opposite ends of its diameter.
                arcTo(0.8f, 0.8f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = cx + 0.8f, y1 = cy)
                arcTo(0.8f, 0.8f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = cx - 0.8f, y1 = cy)
                close()
            }
        }.nodes,
        fill = SolidColor(Color(0xFF7A5B00))
    )
}.build()

/**
 * 0, 1, or 2 markers based on how lucky this roll was: horseshoes for a lucky
 * roll, \uD83D\uDCA9 for an unlucky one. Thresholds: luck <= -0.25 or >= 0.25
 * shows 2 (very unlucky / very lucky); luck <= -0.1 or >= 0.1 shows 1
 * (unlucky / lucky); otherwise nothing. Null luck renders nothing.
 */
@Composable
fun LuckMarker(luck: Float?, modifier: Modifier = Modifier) {
    val l = luck ?: return
    // The wider band is checked first, so 0.3 gives 2 and -0.15 gives 1, while 0.05 returns before
    // any layout is drawn.
    val count = when {
        l >= Labels.VERY_LUCKY || l <= -Labels.VERY_LUCKY -> 2
        l >= Labels.LUCKY || l <= -Labels.LUCKY -> 1
        else -> return
    }
    // A luck of zero never reaches this line, because the `when` above has already returned.
    val lucky = l > 0f
    // For example, a count of 2 with positive luck gives "Very lucky roll".
    val desc = (if (count == 2) "Very " else "") + if (lucky) "lucky roll" else "unlucky roll"
    Row(modifier = modifier.semantics { contentDescription = desc }, verticalAlignment = Alignment.CenterVertically) {
        repeat(count) {
            if (lucky) {
                // A null description keeps each copy silent, so the Row's semantics speak for all
                // of them.
                Image(HorseshoeIcon, contentDescription = null, modifier = Modifier.size(14.dp))
            } else {
                Text("\uD83D\uDCA9", fontSize = 14.sp, modifier = Modifier.padding(horizontal = 0.dp))
            }
        }
    }
}
