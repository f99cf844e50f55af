/*
 * Builds parts of an older engine speed-test screen: each run gets a tile whose depth and horizon
 * fields can be edited until the run finishes, and then the tile shows the measured figures. A
 * status text describes a run's phase, and two formatters turn seconds and counts into readable
 * time and throughput. Its RunStat exists nowhere and the speed test shows its runs as lines
 * (SpeedTestScreen.kt), so this file stays out of the build.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A run counts as done only once its positions are set, whatever its other figures hold.
 */
@Composable
private fun RunTile(run: RunStat, running: Boolean, onDepthChange: (String) -> Unit, onHorizonChange: (String) -> Unit) {
    val done = run.positions != null
    Surface(
        color = MaterialTheme.colorScheme.surfaceContainer,
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant),
        shadowElevation = 3.dp,
        modifier = Modifier.padding(bottom = 8.dp) // breathing room under each config
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            // configuration row (the measured depth is bolded)
            Row(verticalAlignment = Alignment.Bottom) {
                // The fields are locked while a run is measuring and after it has finished, so a
                // run's configuration cannot change under its results.
                ConfigField("Depth", run.depth, editable = !running && !done,
                    onValueChange = onDepthChange,
                    modifier = Modifier.weight(0.5f, fill = false).padding(end = 10.dp),
                    bold = true)
                ConfigField("Horizon", run.horizon, editable = !running && !done,
                    onValueChange = onHorizonChange,
                    modifier = Modifier.weight(0.5f, fill = false), bold = false)
            }

            if (done) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.outlineVariant)
                // Each figure row appears only when its value is non-null, so a finished run may
                // show fewer than four rows.
                run.positions?.let { FigureRow("legal\npositions", it) }
                run.nodes?.let { FigureRow("positions\nevaluated", it) }
                run.elapsed?.let { FigureRow("elapsed\ntime", it) }
                run.speed?.let { FigureRow("nodes /\nsecond", it) }
            }
        }
    }
}

/** Numeric input for a depth or horizon. Only digits are kept (no sign, no point). */
@Composable
private fun ConfigField(label: String, value: String, editable: Boolean,
    onValueChange: (String) -> Unit, modifier: Modifier, bold: Boolean) {
    Column(modifier = modifier) {
        Text(label, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1)
        OutlinedTextField(
            value = value,
            onValueChange = { onValueChange(it.filter(Char::isDigit)) },
            enabled = editable,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            textStyle = androidx.compose.ui.text.TextStyle(
                fontFamily = FontFamily.Monospace,
                fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal),
            visualTransformation = VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done),
        )
    }
}

/**
 * Splits the width into two equal halves, with the label on the left and the value right-aligned
 * on the right.
 */
@Composable
private fun FigureRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(label, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2, modifier = Modifier.weight(1f))
        Text(value, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
            modifier = Modifier.weight(1f), textAlign = TextAlign.End)
    }
}

/** A run's live state: the running state, warm-up, or the warning when nothing was measured. */
private fun RunStat.status(): String? = when {
    // The order of the checks matters. A run with positions is measured and has no status, while
    // an elapsed time without positions means the timing was thrown away.
    positions != null -> null
    elapsed != null -> "Discarded because the device was too warm for a fair measurement."
    settling -> "Cooling down before measuring."
    restarting -> "Cooling down before measuring."
    else -> "Warming up the engine."
}

/**
 * For example, 0.25 gives "250 ms", and 75.5 gives m = 1 and s = 15, so "1:15  (75.50 s)". format
 * uses the default locale, so the decimal mark may be a comma.
 */
private fun fmtTime(sec: Double): String {
    if (sec < 1) return "${(sec * 1000).toInt()} ms"
    val m = (sec / 60).toInt()
    val s = (sec - m * 60).toInt()
    return "$m:%02d  (%.2f s)".format(s, sec)
}

private fun fmtSpeed(sec: Double, units: Int): String {
    // The rate is in units per second, and its scale picks the suffix. For example, 3,000,000
    // units in 2 s is 1.5e6, shown as "1.5· 10⁶".
    val rate = units / sec
    return when {
        rate >= 1e9 -> "%.1f· 10⁹".format(rate / 1e9); rate >= 1e6 -> "%.1f· 10⁶".format(rate / 1e6)
        rate >= 1e3 -> "%.1f· 10³".format(rate / 1e3); else -> "%.0f".format(rate)
    }
}
