/*
 * Lists the colour theme choices, each with a user-facing label.
 */
package com.pellevan.backgammonplyground.data

/** The app-wide colour theme. */
enum class AppTheme(val label: String) {
    SYSTEM("As the system"), LIGHT("Light"), DARK("Dark")
}
