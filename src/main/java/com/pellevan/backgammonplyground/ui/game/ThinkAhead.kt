/*
 * Runs the caller's work inside engineService's run block, from GameViewModel.
 */
package com.pellevan.backgammonplyground.ui.game

suspend fun GameViewModel.thinkAhead(work: () -> Unit) = engineService.run { work() }
