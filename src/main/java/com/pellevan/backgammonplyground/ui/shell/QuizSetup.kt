package com.pellevan.backgammonplyground.ui.shell

/** The folders and filter a quiz is drawn from. */
data class QuizSetup(val folders: List<Long> = emptyList(), val filter: Set<String> = emptySet())
