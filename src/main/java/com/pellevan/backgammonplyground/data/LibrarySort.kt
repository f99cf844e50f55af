/*
 * Names each library sort order and its display label; LibraryView.list maps each one to a key and
 * a direction.
 */
package com.pellevan.backgammonplyground.data

/**
 * Sort options for the match library. [RATING]/[RATING_CHANGE] use the rating stored on the match; unrated matches group at
 * the end and tie-break by recency.
 */
enum class LibrarySort(val label: String) {
    NEWEST("Newest first"),
    OLDEST("Oldest first"),
    /**
     * In LibraryView.list, BEST sorts PR ascending and WORST sorts it descending.
     */
    MY_PR_BEST("My PR: best first"),
    MY_PR_WORST("My PR: worst first"),
    OPP_PR_BEST("Opponent's PR: best first"),
    OPP_PR_WORST("Opponent's PR: worst first"),
    RATING("Rating after the match"),
    RATING_CHANGE("Rating change"),
}
