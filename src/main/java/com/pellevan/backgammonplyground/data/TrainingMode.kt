/*
 * Lists the ways the user's own mistakes are reported. Each constant carries a short display label
 * and a longer explanation.
 */
package com.pellevan.backgammonplyground.data

/**
 * How and when the user is told about the mistakes in their own play.
 */
enum class TrainingMode(val label: String, val description: String) {
    IMMEDIATE(
        "Show mistakes immediately",
        "Intuition training: the right play and how much yours cost, straight after each mistake.",
    ),
    AFTER_GAME(
        "Show mistakes after the match",
        "Play the whole match undisturbed, then review your mistakes. In an unlimited session: when you end it.",
    ),
    /**
     * The explanation says that only the first attempt at a decision counts toward PR.
     */
    TRY_AGAIN(
        "Try again",
        "You are told only that it was an error or a blunder. Try the decision again, or show the answer. Your first try counts in PR.",
    ),
}
