/*
 * Holds the app-wide display settings as composition locals with fixed defaults, plus helpers that
 * turn equity and error values into text. The helpers all format with the US locale, so the
 * decimal separator is a dot whatever the device language. SeverityBadge builds its label through
 * errText, which reads the active unit from LocalErrorUnit. Because of that, the badge and errText
 * work only inside composition, while err and errWithUnit take the unit as an argument and can be
 * called anywhere.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.data.CheckerStyle
import com.pellevan.backgammonplyground.data.ErrorUnit
import com.pellevan.backgammonplyground.ui.theme.Quality
import com.pellevan.backgammonplyground.ui.theme.isDarkTheme
import java.util.Locale

/** The error unit the UI shows errors in. Equity (Eq) is the default. */
val LocalErrorUnit: ProvidableCompositionLocal<ErrorUnit> =
    staticCompositionLocalOf { ErrorUnit.EQ }

/** Whether the cube-decision spread is shown; off by default. */
val LocalCubeSpread: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

/** Whether share text includes the chances; on by default. */
val LocalShareChances: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { true }

/** Whether the shared card is rendered in the dark theme; off by default. */
val LocalShareDark: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

/** Whether the score is shown as away score; off by default. */
val LocalScoreAway: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

/** The checker style boards render with; rimmed by default. */
val LocalCheckerStyle: ProvidableCompositionLocal<CheckerStyle> =
    staticCompositionLocalOf { CheckerStyle.RIMMED }

/**
 * Signed equity with three decimals: 0.05 gives "+0.050" and -0.1234 gives "-0.123".
 */
fun eq(v: Float): String = String.format(Locale.US, "%+.3f", v)

/**
 * Double overload with the same signed three-decimal output as the Float version.
 */
fun eq(v: Double): String = String.format(Locale.US, "%+.3f", v)

/** Format a 0..1 fraction as a percentage with one decimal. */
fun pct(v: Float): String = String.format(Locale.US, "%.1f%%", v * 100)

/** Format [v] with [digits] decimals. */
fun fmt(v: Double, digits: Int = 1): String =
    String.format(Locale.US, "%.${digits}f", v)

/** Signed error in the given unit: Eq with three decimals, mEq with one. */
fun err(v: Float, unit: ErrorUnit): String = when (unit) {
    // Eq delegates to eq, so the result shows an explicit sign and three decimals.
    ErrorUnit.EQ -> eq(v)
    // mEq scales by 1000 before rounding to one decimal, so -0.0123 gives "-12.3".
    ErrorUnit.MEQ -> String.format(Locale.US, "%+.1f", v * 1000f)
}

/**
 * Takes the unit from the nearest LocalErrorUnit provider, so the output follows whatever unit the
 * caller's composition supplies.
 */
@Composable fun errText(v: Float): String = err(v, LocalErrorUnit.current)

/** Unsigned error followed by its unit name (Eq / mEq). */
fun errWithUnit(v: Double, unit: ErrorUnit): String = when (unit) {
    // No forced plus sign, and four decimals: 0.01234 gives "0.0123 Eq".
    ErrorUnit.EQ -> String.format(Locale.US, "%.4f Eq", v)
    // Scales by 1000 with one decimal: 0.01234 gives "12.3 mEq".
    ErrorUnit.MEQ -> String.format(Locale.US, "%.1f mEq", v * 1000)
}

/** The "(×f in PR)" suffix, empty when the factor is 1. */
fun factorNote(factor: Float): String =
    if (factor == 1f) "" else " (×${fmt(factor.toDouble())} in PR)"

/** Severity colour for the current theme mode. */
@Composable fun severityColor(s: Severity): Color = Quality.color(s, isDarkTheme())

/** Compact severity badge. [error] is the recorded error, if any; the text is the
 *  severity label plus, when there's a number, its value in the active unit divided by
 *  [factor]. A severity of NONE reads "Best". */
@Composable fun SeverityBadge(severity: Severity, error: Float?, modifier: Modifier = Modifier, factor: Float = 1f) {
    // The error is negated and then divided by factor, so an error of 0.04 with factor 2 in mEq
    // reads "<label> -20.0 (×2.0 in PR)".
    val text = if (severity == Severity.NONE) "Best"
    else "${severity.label} ${error?.let { errText(-it / factor) + factorNote(factor) } ?: ""}"
    ErrorPill(text, severity, modifier, style = MaterialTheme.typography.labelLarge, bold = true)
}

@Composable private fun dark(): Boolean = isDarkTheme()

/** Severity colour from the dark palette, usable outside composition. */
fun severityFill(s: Severity): Color =
    Quality.color(s, true)
