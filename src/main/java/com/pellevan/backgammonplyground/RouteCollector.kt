/*
 * Drives screen changes by turning each emitted route string into a back-stack operation on the
 * held controller, in emission order.
 */
package com.pellevan.backgammonplyground

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

/** Maps a navigation event to a route: "start" pops back to the start
 *  screen; "game" is entered with the back stack popped up to start and
 *  single-top reuse; anything else navigates with single-top reuse. */
internal class RouteCollector(private val nav: NavHostController) : FlowCollector<String> {
    override suspend fun emit(route: String) {
        when (route) {
            "start" -> nav.popBackStack(route, inclusive = false)
            "game" -> nav.navigate(route) {
                // Start itself stays, since popUpTo is not inclusive by default, so going back
                // from game returns there.
                popUpTo("start")
                launchSingleTop = true
            }
            else -> nav.navigate(route) { launchSingleTop = true }
        }
    }
}
