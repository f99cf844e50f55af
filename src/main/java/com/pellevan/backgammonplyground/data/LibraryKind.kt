package com.pellevan.backgammonplyground.data

/** The kind facet values ([MatchEntity.length] == 0 is an unlimited-game "money" session). */
enum class LibraryKind(val label: String) { MATCH("Matches"), MONEY("Unlimited games") }
