/*
 * Supplies the current PlyGroundApp to composables; reading it with no provider gives null.
 */
package com.pellevan.backgammonplyground

import androidx.compose.runtime.staticCompositionLocalOf

val LocalApp = staticCompositionLocalOf<PlyGroundApp?> { null }
