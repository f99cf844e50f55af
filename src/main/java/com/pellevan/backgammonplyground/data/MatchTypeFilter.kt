/*
 * Selects which match formats a listing includes, each with a display label.
 */
package com.pellevan.backgammonplyground.data

/** Match format: fixed-target matches, money-style (unlimited/no-target), or both. */
enum class MatchTypeFilter(val label: String) {
    ALL("All"), MATCHES("Matches"), MONEY("Unlimited");
}
