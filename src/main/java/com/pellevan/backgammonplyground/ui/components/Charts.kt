/*
 * Draws two Compose canvas charts: a single-series line chart and a grouped bar chart. Both use
 * niceStep to space the y-axis ticks at clean 1/2/5×10ⁿ values. Each composable works out its axis
 * bounds from the data and an optional reference value before layout, then draws the grid, data,
 * reference line, labels and a tap tooltip inside a Canvas. The tap handlers in pointerInput
 * repeat the draw block's horizontal margins (44dp and 40dp), so the two must change together. The
 * tapped item is kept in remembered state keyed on the data, so new data clears it, and each tap
 * redraws with the tooltip.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow

// "Nice" step for axis ticks: rounds range/ticks up to a 1/2/5 x 10^n value so labels read as
// 0.2, 0.5, 1, 2, 5 ... instead of awkward fractions.
private fun niceStep(range: Double, ticks: Int): Double {
    // Example: range 7 with 4 ticks gives raw 1.75, mag 1 and norm 1.75, so nice is 2.0 and the
    // step is 2; range must be positive, or log10 has no finite value.
    val raw = range / ticks
    // mag is the largest power of ten not above raw, so norm falls in [1, 10).
    val mag = 10.0.pow(floor(log10(raw)))
    val norm = raw / mag
    val nice = when {
        norm <= 1 -> 1.0
        norm <= 2 -> 2.0
        norm <= 5 -> 5.0
        else -> 10.0
    }
    return nice * mag
}

/**
 * Plots values as a polyline with evenly spaced x positions; labels must be non-empty and hold an
 * entry for every index of values, since the tooltip reads labels[i].
 */
@Composable
fun LineChart(
    values: List<Double>,
    labels: List<String>,
    valueFormat: (Double) -> String,
    modifier: Modifier = Modifier,
    reference: Double? = null,
    referenceLabel: String? = null,
    floorAt: Double? = null, // lower bound for the y axis
    ceilingAt: Double? = null, // upper bound for the y axis
) {
    // With no values there is nothing to draw, and min, max and lastIndex below would fail.
    if (values.isEmpty()) return
    val color = ChartColors.series(0)
    val ink = MaterialTheme.colorScheme.onSurface
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val grid = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
    val surface = MaterialTheme.colorScheme.surfaceContainer
    val measurer = rememberTextMeasurer()
    // Tapped-on data index; tapping the same point again clears it.
    val selected = remember(values) { mutableStateOf<Int?>(null) }

    // Nice ticks so the axis labels aren't arbitrary decimals.
    val lo0 = minOf(values.min(), reference ?: values.min())
    // The reference value widens the range so its dashed line always stays inside the plot.
    val hi0 = maxOf(values.max(), reference ?: values.max())
    // Flat data would give a zero span; all values 3.0 fall back to 3×0.2+1 = 1.6.
    val span = (hi0 - lo0).takeIf { it > 1e-9 } ?: (abs(hi0) * 0.2 + 1.0)
    val step = niceStep(span, 4)
    // Example: values 10..17 give span 7 and step 2, so lo = floor(9.65/2)×2 = 8 and hi =
    // ceil(17.35/2)×2 = 18; the 5% pad keeps extremes off the frame.
    var lo = floor((lo0 - span * 0.05) / step) * step
    // A clamped bound may fall off the step grid, and the grid ticks then start from that clamped
    // value.
    if (floorAt != null) lo = lo.coerceAtLeast(floorAt)
    var hi = ceil((hi0 + span * 0.05) / step) * step
    if (ceilingAt != null) hi = hi.coerceAtMost(ceilingAt)

    Box(modifier = modifier) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .pointerInput(values) {
                // Maps the tap x to a data index by truncation, so 5 values over width 200 tapped
                // at 120 past the margin give 2.4, which becomes index 2; taps outside the plot
                // snap to the ends.
                detectTapGestures { pos ->
                    val left = 44.dp.toPx()
                    val w = size.width - left - 8.dp.toPx()
                    // A single value is handled apart because values.size - 1 would be a zero
                    // divisor.
                    val i = if (values.size == 1) 0
                        else ((pos.x - left) / w * (values.size - 1)).toInt().coerceIn(0, values.size - 1)
                    // Tapping the selected point again clears it.
                    selected.value = if (selected.value == i) null else i
                }
            },
    ) {
        val left = 44.dp.toPx()
        val right = size.width - 8.dp.toPx()
        val top = 8.dp.toPx()
        val bottom = size.height - 18.dp.toPx()
        // A lone point sits at the horizontal centre.
        fun x(i: Int) = if (values.size == 1) (left + right) / 2
            else left + (right - left) * i / (values.size - 1)
        // Linear map from lo..hi to bottom..top, so lo lands on the bottom edge and hi on the top.
        fun y(v: Double) = bottom - (bottom - top) * ((v - lo) / (hi - lo)).toFloat()

        // Horizontal grid lines at the nice tick steps, with value labels.
        var t = lo
        // The small tolerance keeps the hi tick from being lost to floating-point drift in the
        // repeated additions.
        while (t <= hi + step * 0.01) {
            val yy = y(t)
            drawLine(grid, Offset(left, yy), Offset(right, yy), strokeWidth = 1f)
            val lbl = measurer.measure(valueFormat(t), TextStyle(color = muted, fontSize = 14.sp))
            // Labels are right-aligned in the left margin, 6px from the plot, and vertically
            // centred on their line.
            drawText(lbl, topLeft = Offset(left - lbl.size.width - 6f, yy - lbl.size.height / 2))
            t += step
        }

        // Reference line, dashed.
        if (reference != null) {
            val yr = y(reference)
            drawLine(
                muted,
                Offset(left, yr),
                Offset(right, yr),
                strokeWidth = 1.5f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f)),
            )
            if (referenceLabel != null) {
                val lbl = measurer.measure(referenceLabel, TextStyle(color = muted, fontSize = 14.sp))
                // The reference label sits just above the line at its right end.
                drawText(lbl, topLeft = Offset(right - lbl.size.width, yr - lbl.size.height - 2f))
            }
        }

        // The curve — flat stroke, raw data points, no smoothing.
        val path = Path()
        values.forEachIndexed { i, v ->
            if (i == 0) path.moveTo(x(i), y(v)) else path.lineTo(x(i), y(v))
        }
        drawPath(path, color, style = Stroke(width = 2.dp.toPx()))
        // Dots are drawn only for 30 values or fewer; longer series show just the line.
        if (values.size <= 30) {
            values.forEachIndexed { i, v -> drawCircle(color, radius = 2.5.dp.toPx(), center = Offset(x(i), y(v))) }
        }
        // Current value — the last point, emphasized.
        val last = values.lastIndex
        // A surface-coloured disc under the last marker separates it from the line passing
        // through.
        drawCircle(surface, radius = 6.dp.toPx(), center = Offset(x(last), y(values[last])))
        drawCircle(color, radius = 4.dp.toPx(), center = Offset(x(last), y(values[last])))

        // X-axis: first and last label.
        val first = measurer.measure(labels.first(), TextStyle(color = muted, fontSize = 14.sp))
        // Only the first and last x labels are drawn, left-aligned and right-aligned to the plot
        // edges.
        drawText(first, topLeft = Offset(left, bottom + 4f))
        // With one label, first and last are the same, so it is drawn once.
        if (labels.size > 1) {
            val lastL = measurer.measure(labels.last(), TextStyle(color = muted, fontSize = 14.sp))
            drawText(lastL, topLeft = Offset(right - lastL.size.width, bottom + 4f))
        }

        // Focused point: crosshair, both markers, and a floating value label.
        selected.value?.let { i ->
            val px = x(i)
            // A vertical crosshair runs the full plot height at the tapped index.
            drawLine(muted, Offset(px, top), Offset(px, bottom), strokeWidth = 1f)
            drawCircle(surface, radius = 7.dp.toPx(), center = Offset(px, y(values[i])))
            drawCircle(color, radius = 5.dp.toPx(), center = Offset(px, y(values[i])))
            // The tooltip shows the label and the formatted value of the selected point.
            val tip = measurer.measure("${labels[i]}: ${valueFormat(values[i])}",
                TextStyle(color = ink, fontSize = 14.sp))
            // The tooltip is centred on the point but clamped so it never overruns the plot's left
            // or right edge.
            val tx = (px - tip.size.width / 2).coerceAtMost(right - tip.size.width).coerceAtLeast(left)
            val ty = top
            // The filled background is drawn first, then the outline, so the border stays visible.
            drawRoundRect(surface,
                topLeft = Offset(tx - 6f, ty - 2f),
                size = androidx.compose.ui.geometry.Size(tip.size.width + 12f, tip.size.height + 4f),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(8f))
            drawRoundRect(grid,
                topLeft = Offset(tx - 6f, ty - 2f),
                size = androidx.compose.ui.geometry.Size(tip.size.width + 12f, tip.size.height + 4f),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(8f),
                style = Stroke(width = 1f))
            drawText(tip, topLeft = Offset(tx, ty))
        }
    }
    } // Box
}

/**
 * Each series pairs a legend name with one value per group, read as vals[gi], so every list needs
 * at least groups.size entries and series must not be empty.
 */
@Composable
fun GroupedBarChart(
    groups: List<String>,
    series: List<Pair<String, List<Double>>>,
    valueFormat: (Double) -> String,
    modifier: Modifier = Modifier,
    reference: Double? = null,
    referenceLabel: String? = null,
    verticalLabels: Boolean = false, // group labels rotated 90°
) {
    // Each series gets its colour from its index, for both the legend swatches and the bars.
    val colors = series.indices.map { ChartColors.series(it) }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val ink = MaterialTheme.colorScheme.onSurface
    val grid = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
    val surface = MaterialTheme.colorScheme.surfaceContainer
    val measurer = rememberTextMeasurer()
    // Tapped (group, series) pair; tapping the same bar again clears it.
    val selected = remember(series) { mutableStateOf<Pair<Int, Int>?>(null) }
    // The axis always starts at zero; non-positive data with no reference falls back to 1.0, so
    // niceStep gets a positive range.
    val maxV = maxOf(series.maxOf { it.second.maxOrNull() ?: 0.0 }, reference ?: 0.0).takeIf { it > 0.0 } ?: 1.0

    // Nice ticks: top matches the next clean 1/2/5×10ⁿ step, not maxV itself.
    val step = niceStep(maxV, 4)
    // Example: maxV 37 gives step 10 (raw 9.25 rounds up to 10), and 37×1.08 = 39.96, so hi = 40.
    val hi = ceil(maxV * 1.08 / step) * step // nice top with a little headroom

    Column(modifier = modifier) {
        // Legend.
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The legend lists series in order, and each swatch uses the same colour as that
            // series' bars.
            series.forEachIndexed { i, (name, _) ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Box(
                        Modifier
                            .size(10.dp)
                            .background(colors[i], RoundedCornerShape(2.dp)),
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(name, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        // The canvas is taller with rotated labels to make room for them below the axis.
        val canvasModifier = Modifier
            .fillMaxWidth()
            .height(if (verticalLabels) 210.dp else 170.dp)
            .padding(top = 6.dp)
            .pointerInput(series) {
                detectTapGestures { pos ->
                    val left = 40.dp.toPx()
                    // Groups split the width right of the 40dp margin equally; this must match the
                    // draw block.
                    val gw = (size.width - left) / groups.size
                    val gi = ((pos.x - left) / gw).toInt()
                    // Taps that land in no group are ignored.
                    if (gi !in groups.indices) return@detectTapGestures
                    // within is the tap's fraction across its group, from 0 to 1.
                    val within = (pos.x - left - gi * gw) / gw
                    // Bars fill the middle 70% of a group, from 0.15 to 0.85; with 3 series,
                    // within 0.5 gives 0.35/0.7×3 = 1.5, which selects series 1.
                    val si = ((within - 0.15f) / 0.7f * series.size).toInt().coerceIn(0, series.size - 1)
                    selected.value = if (selected.value == gi to si) null else gi to si
                }
            }
        Canvas(modifier = canvasModifier) {
            val left = 40.dp.toPx()
            val top = 4.dp.toPx()
            // The bottom margin is deeper for rotated group labels.
            val bottom = size.height - (if (verticalLabels) 52.dp else 16.dp).toPx()
            // Zero sits on the bottom edge and hi on the top.
            fun y(v: Double) = bottom - (bottom - top) * (v / hi).toFloat()

            // Grid at every nice step, with value labels.
            var t = 0.0
            while (t <= hi + step * 0.01) {
                val yy = y(t)
                drawLine(grid, Offset(left, yy), Offset(size.width, yy), strokeWidth = 1f)
                val lbl = measurer.measure(valueFormat(t), TextStyle(color = muted, fontSize = 14.sp))
                drawText(lbl, topLeft = Offset(left - lbl.size.width - 6f, yy - lbl.size.height / 2))
                t += step
            }

            val gw = (size.width - left) / groups.size
            val gap = 2.dp.toPx()
            // The bar width splits 70% of the group, less the gaps, among the series; a 100px
            // group with 3 series and 2px gaps gives (70-4)/3 = 22.
            val barW = (gw * 0.7f - gap * (series.size - 1)) / series.size
            groups.forEachIndexed { gi, g ->
                series.forEachIndexed { si, (_, vals) ->
                    val v = vals[gi]
                    // The offset of 0.15 of a group width centres the 70% bar block; the tap
                    // handler uses the same fractions.
                    val x = left + gi * gw + gw * 0.15f + si * (barW + gap)
                    val yTop = y(v)
                    // Rounded tops only.
                    val r = min(4.dp.toPx(), barW / 2)
                    // The outline runs up the left side, curves over each top corner with a
                    // quadratic, then comes down to the baseline.
                    val bar = Path().apply {
                        moveTo(x, bottom)
                        lineTo(x, yTop + r)
                        quadraticTo(x, yTop, x + r, yTop)
                        lineTo(x + barW - r, yTop)
                        quadraticTo(x + barW, yTop, x + barW, yTop + r)
                        lineTo(x + barW, bottom)
                        close()
                    }
                    drawPath(bar, colors[si])
                }
                val lbl = measurer.measure(g, TextStyle(color = muted, fontSize = 14.sp))
                if (verticalLabels) {
                    val cx = left + gi * gw + gw / 2
                    // The label's right end meets the pivot, so after the -90° turn the text reads
                    // upward and ends just below the axis under the group centre.
                    rotate(-90f, pivot = Offset(cx, bottom + 4f)) {
                        drawText(lbl, topLeft = Offset(cx - lbl.size.width, bottom + 4f - lbl.size.height / 2))
                    }
                } else {
                    // Horizontal labels are centred under their group.
                    drawText(lbl, topLeft = Offset(left + gi * gw + (gw - lbl.size.width) / 2, bottom + 2f))
                }
            }

            // The reference line is drawn after the bars, so it stays visible across them.
            if (reference != null) {
                val yr = y(reference)
                drawLine(
                    muted,
                    Offset(left, yr),
                    Offset(size.width, yr),
                    strokeWidth = 1.5f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f)),
                )
                if (referenceLabel != null) {
                    val lbl = measurer.measure(referenceLabel, TextStyle(color = muted, fontSize = 14.sp))
                    drawText(lbl, topLeft = Offset(size.width - lbl.size.width, yr - lbl.size.height - 2f))
                }
            }

            // Tapped-bar tooltip.
            selected.value?.let { (gi, si) ->
                val v = series[si].second[gi]
                val tip = measurer.measure("${series[si].first}, ${groups[gi]}: ${valueFormat(v)}",
                    TextStyle(color = ink, fontSize = 14.sp))
                // The bar centre repeats the bar x formula above, so the tooltip lines up with its
                // bar.
                val cx = left + gi * gw + gw * 0.15f + si * (barW + gap) + barW / 2
                // The tooltip is clamped to stay between the left margin and the canvas edge.
                val tx = (cx - tip.size.width / 2).coerceAtMost(size.width - tip.size.width).coerceAtLeast(left)
                drawRoundRect(surface,
                    topLeft = Offset(tx - 6f, top),
                    size = androidx.compose.ui.geometry.Size(tip.size.width + 12f, tip.size.height + 4f),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(8f))
                drawRoundRect(grid,
                    topLeft = Offset(tx - 6f, top),
                    size = androidx.compose.ui.geometry.Size(tip.size.width + 12f, tip.size.height + 4f),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(8f),
                    style = Stroke(width = 1f))
                drawText(tip, topLeft = Offset(tx, top + 2f))
            }
        }
    }
}
