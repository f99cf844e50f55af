/*
 * Builds the quiz and deep-dive navigation destinations and a route helper for the per-position
 * screen. Each destination reads its input, gets a view model through a keyed factory and hands it
 * to its screen with back-navigation callbacks. The quiz reads its spec from the entry's
 * arguments. The deep dive looks its request up in the app's deepDives map by a saved id.
 */
package com.pellevan.backgammonplyground

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavBackStackEntry
import androidx.savedstate.read
import com.pellevan.backgammonplyground.ui.deepdive.DeepDiveRequest
import com.pellevan.backgammonplyground.ui.deepdive.DeepDiveScreen
import com.pellevan.backgammonplyground.ui.deepdive.DeepDiveViewModel
import com.pellevan.backgammonplyground.ui.home.SettingsGroup
import com.pellevan.backgammonplyground.ui.positions.QuizScreen
import com.pellevan.backgammonplyground.ui.positions.QuizSpec
import com.pellevan.backgammonplyground.ui.positions.QuizViewModel
import com.pellevan.backgammonplyground.ui.shell.ShellState

// Quiz destination. Keyed on the spec string so switching specs recreates
// the VM rather than reusing one whose initializer captured the old spec.
@Composable
private fun quizDestination(
    app: PlyGroundApp,
    nav: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // A missing arguments bundle or spec falls back through orEmpty, so the key and decoder always
    // get a non-null string.
    val specKey = entry.arguments?.read { getString("spec") }.orEmpty()
    // The factory lambda runs with the CreationExtras as receiver and is only called when no view
    // model is stored under this key.
    val vm: QuizViewModel = viewModel(key = "gamequiz-$specKey") {
        quizViewModelFor(app, specKey, this)
    }
    QuizScreen(
        viewModel = vm,
        onBack = { nav.popBackStack() },
    )
}

private fun deepDiveViewModelFor(
    app: PlyGroundApp,
    req: DeepDiveRequest,
    extras: CreationExtras,
): DeepDiveViewModel = DeepDiveViewModel(app, req)

@Composable
private fun deepDiveDestination(
    app: PlyGroundApp,
    nav: NavHostController,
    shell: ShellState,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The request id is saved with the destination so it survives recreation.
    val id = rememberSaveable { app.deepDive?.id ?: 0L }
    // The id is the app's current deepDive id at first composition, or 0L when there is none.
    val req = app.deepDives[id]
    if (req == null) {
        // No request for this id: leave the screen.
        LaunchedEffect(Unit) { nav.popBackStack() }
        // Returning here means no view model is created for a request that is not in the map.
        return
    }
    // Each request id gets its own stored view model, so a new request never reuses an old one.
    val vm: DeepDiveViewModel = viewModel(key = "deepdive-${req.id}") {
        deepDiveViewModelFor(app, req, this)
    }
    // Settings open through the shell at the DEEP_DIVE group rather than through this nav
    // controller.
    DeepDiveScreen(
        viewModel = vm,
        onBack = { nav.popBackStack() },
        onOpenSettings = { shell.openPreferences(SettingsGroup.DEEP_DIVE) },
    )
}

/**
 * The spec string is decoded only when a new view model is created.
 */
private fun quizViewModelFor(app: PlyGroundApp, specKey: String, extras: CreationExtras): QuizViewModel =
    QuizViewModel(app, QuizSpec.decode(specKey))

/**
 * Opens the per-position screen for [positionId].
 */
private fun navigatePosition(nav: NavHostController, positionId: Long) {
    // The id is written into the route path as plain text.
    nav.navigate("positions/item/$positionId")
}
