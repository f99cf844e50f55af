/*
 * Defines the app's light and dark Material color schemes, a typography with larger small styles,
 * and the brand font and red. GammonTheme turns an AppTheme choice into a dark flag, then
 * publishes that flag through LocalDarkTheme and picks the matching scheme for MaterialTheme. Code
 * inside it can read the flag with isDarkTheme. ShareTheme is a separate wrapper: it takes the
 * flag directly and provides neither the typography nor LocalDarkTheme.
 */
package com.pellevan.backgammonplyground.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.pellevan.backgammonplyground.data.AppTheme
import com.pellevan.backgammonplyground.generated.resources.Res
import com.pellevan.backgammonplyground.generated.resources.archivo_extrabold
import org.jetbrains.compose.resources.Font

/**
 * Neutral greys with a red accent in tertiary; any role not set here keeps the Material dark
 * default.
 */
private val Dark =
    darkColorScheme(
        primary = Color(0xFFF1F0EC),
        onPrimary = Color(0xFF1D1F21),
        primaryContainer = Color(0xFF3A3E41),
        onPrimaryContainer = Color(0xFFF1F0EC),
        secondary = Color(0xFF9EA1A4),
        onSecondary = Color(0xFF1D1F21),
        secondaryContainer = Color(0xFF2E3234),
        onSecondaryContainer = Color(0xFFE2E1DD),
        tertiary = Color(0xFFE5645F),
        background = Color(0xFF121414),
        onBackground = Color(0xFFF1F0EC),
        surface = Color(0xFF121414),
        onSurface = Color(0xFFF1F0EC),
        surfaceVariant = Color(0xFF2A2D2F),
        onSurfaceVariant = Color(0xFFB4B7BA),
        outline = Color(0xFF8A8D90),
        outlineVariant = Color(0xFF3B3F42),
        surfaceContainer = Color(0xFF1D1F21),
        surfaceContainerHigh = Color(0xFF25282A),
        surfaceContainerHighest = Color(0xFF2E3133),
        surfaceContainerLow = Color(0xFF181B1C),
        surfaceContainerLowest = Color(0xFF0D0F0F),
    )

/**
 * Mirror of Dark with the neutrals inverted; the tertiary value equals BrandRed.
 */
private val Light =
    lightColorScheme(
        primary = Color(0xFF1D1F21),
        onPrimary = Color(0xFFF1F0EC),
        primaryContainer = Color(0xFFE2E1DD),
        onPrimaryContainer = Color(0xFF1D1F21),
        secondary = Color(0xFF5F6266),
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFE6E6E3),
        onSecondaryContainer = Color(0xFF1D1F21),
        tertiary = Color(0xFFD0302B),
        background = Color(0xFFFFFFFF),
        onBackground = Color(0xFF1D1F21),
        surface = Color(0xFFFFFFFF),
        onSurface = Color(0xFF1D1F21),
        surfaceVariant = Color(0xFFE9E8E4),
        onSurfaceVariant = Color(0xFF5F6266),
        outline = Color(0xFF8A8D90),
        outlineVariant = Color(0xFFD5D4D0),
        surfaceContainer = Color(0xFFF1F0EC),
        surfaceContainerHigh = Color(0xFFEAE9E5),
        surfaceContainerHighest = Color(0xFFE3E2DE),
        surfaceContainerLow = Color(0xFFF7F6F3),
        surfaceContainerLowest = Color(0xFFFFFFFF),
    )

/**
 * Same value as the light tertiary; the dark scheme uses a lighter red there instead.
 */
val BrandRed = Color(0xFFD0302B)

// Archivo ExtraBold as a single-face family.
val Archivo: FontFamily
    /**
     * The getter is composable because resource fonts resolve during composition, and each read
     * builds a new FontFamily.
     */
    @Composable get() = FontFamily(Font(Res.font.archivo_extrabold))

// Smallest text size used by the app's small body and label styles.
val MIN_TEXT = 14.sp

// Default Material typography with the small body and label styles raised to MIN_TEXT.
val DesktopTypography: Typography =
    Typography().let {
        // copy keeps every other style at its Material default.
        it.copy(
            bodySmall = it.bodySmall.copy(fontSize = MIN_TEXT, lineHeight = 20.sp),
            labelMedium = it.labelMedium.copy(fontSize = MIN_TEXT, lineHeight = 20.sp),
            labelSmall = it.labelSmall.copy(fontSize = MIN_TEXT, lineHeight = 20.sp),
        )
    }

/**
 * Static local, so a change recomposes everything below the provider; with no provider it reads
 * false.
 */
val LocalDarkTheme: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

@Composable
fun ShareTheme(dark: Boolean, content: @Composable () -> Unit) {
    // The dark branch swaps surface, background and surfaceVariant for flat mid greys. Typography
    // and LocalDarkTheme are not set, so isDarkTheme inside reads the outer value, or false.
    MaterialTheme(colorScheme = if (dark) Dark.copy(surface = Color(0xFF303030), background = Color(0xFF303030), surfaceVariant = Color(0xFF424242)) else Light, content = content)
}

@Composable
fun GammonTheme(theme: AppTheme = AppTheme.SYSTEM, content: @Composable () -> Unit) {
    // SYSTEM reads the OS setting during composition, so a system switch recomposes with the new
    // scheme.
    val dark = when (theme) {
        AppTheme.SYSTEM -> isSystemInDarkTheme()
        AppTheme.LIGHT -> false
        AppTheme.DARK -> true
    }
    // The provider wraps MaterialTheme so that content sees both the flag and the color scheme
    // chosen from it.
    CompositionLocalProvider(LocalDarkTheme provides dark) {
        MaterialTheme(colorScheme = if (dark) Dark else Light, typography = DesktopTypography, content = content)
    }
}

/**
 * Only meaningful under GammonTheme; elsewhere it returns the static default false.
 */
@Composable
fun isDarkTheme(): Boolean = LocalDarkTheme.current
