package com.pellevan.backgammonplyground.ui.review

/** Filter for the review list; [label] is its display text. */
enum class ReviewFilter(val label: String) { ALL("All"), MINE("Mine"), MISTAKES("My mistakes") }
