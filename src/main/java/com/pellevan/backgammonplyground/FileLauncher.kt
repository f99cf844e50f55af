/*
 * Holds one action and runs it with the input passed to launch.
 */
package com.pellevan.backgammonplyground

class FileLauncher<I>(private val action: (I) -> Unit) {
    fun launch(input: I) = action(input)
}
