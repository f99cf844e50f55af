package com.pellevan.backgammonplyground.data

/** The outcome facet values (per [LibraryView.outcome]). */
enum class LibraryOutcome(val label: String) { WON("Won"), LOST("Lost") }
