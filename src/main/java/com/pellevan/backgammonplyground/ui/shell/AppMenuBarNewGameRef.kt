/*
 * Wraps a ShellState as a no-argument function that starts a new game when invoked.
 */
package com.pellevan.backgammonplyground.ui.shell

/** The app menu's "New game" action: a bound reference to [ShellState.newGame]. */
internal class AppMenuBarNewGameRef(private val shell: ShellState) : () -> Unit {
    override fun invoke() = shell.newGame()
}
