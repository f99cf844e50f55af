/*
 * Defines the settings screen's sections with their display titles; declaration order fixes each
 * constant's ordinal and the order returned by entries.
 */
package com.pellevan.backgammonplyground.ui.home

/**
 * The sections of the settings screen, each shown under its [title].
 */
enum class SettingsGroup(val title: String) {
    TRAINING("Training"),
    ANALYSIS("Analysis"),
    ENGINE("Advanced engine settings"),
    PLAY("Play"),
    DISPLAY("Display"),
    QUIZ("Quiz"),
    POSITIONS("My positions"),
    DEEP_DIVE("Deep dive"),
    DATA("Data and help"),
}
