package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.ui.shell.ShellState

/** Opens the review screen for this match. */
internal fun HistoryScreenOpenReview(shell: ShellState, match: MatchEntity): () -> Unit =
    { shell.open("review/${match.id}") }
