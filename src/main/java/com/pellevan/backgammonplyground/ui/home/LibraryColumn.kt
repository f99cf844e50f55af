/*
 * Gives each Match Library column a header title and an integer default width; MATCH is the only
 * entry whose width is null.
 */
package com.pellevan.backgammonplyground.ui.home

/** Match Library columns with their titles and default widths; MATCH has no fixed width. */
internal enum class LibraryColumn(val title: String, val width: Int?) {
    DATE("Date", 205),
    MATCH("Match", null),
    OPPONENT("Opponent", 150),
    RESULT("Result", 100),
    SCORE("Score", 60),
    GAMES("Games", 60),
    PR("PR", 60),
    STATS("Statistics", 90),
}
