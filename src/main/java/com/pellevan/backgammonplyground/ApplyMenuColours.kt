/*
 * Wraps one MenuColours call with the dark flag fixed at construction.
 */
package com.pellevan.backgammonplyground

/** Applies the menu colours for the light or dark theme. */
internal class ApplyMenuColours(private val dark: Boolean) {
    suspend operator fun invoke() {
        MenuColours.apply(dark)
    }
}
