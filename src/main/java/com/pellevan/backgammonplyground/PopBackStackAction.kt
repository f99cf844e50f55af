/*
 * Wraps the controller's back pop as a suspend callable invoked with no arguments.
 */
package com.pellevan.backgammonplyground

import androidx.navigation.NavHostController

/** Pops one back-stack entry. */
private class PopBackStackAction(private val nav: NavHostController) {
    suspend operator fun invoke() {
        nav.popBackStack()
    }
}
