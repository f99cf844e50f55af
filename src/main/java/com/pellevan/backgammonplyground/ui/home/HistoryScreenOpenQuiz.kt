package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.ui.shell.ShellState

/** Opens the game quiz menu for this match. */
internal fun HistoryScreenOpenQuiz(shell: ShellState, match: MatchEntity): () -> Unit =
    { shell.open("gamequizmenu?match=${match.id}") }
