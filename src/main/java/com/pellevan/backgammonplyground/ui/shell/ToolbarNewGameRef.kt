/*
 * Gives the toolbar a function object that calls newGame on the held ShellState.
 */
package com.pellevan.backgammonplyground.ui.shell

/** The toolbar's "New game" action: a bound reference to [ShellState.newGame]. */
internal class ToolbarNewGameRef(private val shell: ShellState) : () -> Unit {
    override fun invoke() = shell.newGame()
}
