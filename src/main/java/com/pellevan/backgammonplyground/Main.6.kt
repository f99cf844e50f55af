/*
 * Builds composable destinations for the blunder, position, position-detail and set routes,
 * together with the typed argument builders those routes use. Each destination reads its route
 * arguments from the back stack entry, falling back to 0L or false when the arguments are null. It
 * wraps its navigation actions in remember so that callbacks keep their identity across
 * recompositions, then passes them to the screen composable.
 */
package com.pellevan.backgammonplyground

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.savedstate.read
import com.pellevan.backgammonplyground.ui.home.SettingsGroup
import com.pellevan.backgammonplyground.ui.position.PositionScreen
import com.pellevan.backgammonplyground.ui.position.PositionViewModel
import com.pellevan.backgammonplyground.ui.positions.PositionDetailScreen
import com.pellevan.backgammonplyground.ui.review.BlunderScreen
import com.pellevan.backgammonplyground.ui.review.BlunderViewModel
import com.pellevan.backgammonplyground.ui.sets.SetQuizSpec
import com.pellevan.backgammonplyground.ui.sets.SetScreen
import com.pellevan.backgammonplyground.ui.shell.ShellState

// This file shows part of the navigation graph: the composable routes for the
// blunder, position and set screens, and the argument builders they use.

private val blunderIdArgument: NavArgumentBuilder.() -> Unit = {
    type = NavType.LongType
}

/**
 * The default of false lets a route leave out marked; the destination also falls back to false
 * when the arguments are null.
 */
private val blunderMarkedArgument: NavArgumentBuilder.() -> Unit = {
    type = NavType.BoolType
    defaultValue = false
}

/**
 * The initializer only runs when no view model exists under the key. For example, id 42 with
 * marked true yields key "blunder-42-true", so that pair always resolves to the same instance from
 * the entry's store.
 */
private fun blunderDestination(
    app: PlyGroundApp,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val id = entry.arguments?.read { getLong("id") } ?: 0L
    val marked = entry.arguments?.read { getBoolean("marked") } ?: false
    // One view model per (id, marked) pair.
    val key = "blunder-$id-$marked"
    val initializer: CreationExtras.() -> BlunderViewModel = remember(app, id, marked) {
        { BlunderViewModel(app, id, marked) }
    }
    val vm = viewModel(key = key, initializer = initializer)
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    BlunderScreen(vm, onBack)
}

/**
 * The entry is ignored and every visit shares the PositionViewModel passed in, so its state
 * outlives this back stack entry.
 */
private fun positionDestination(
    positionVm: PositionViewModel,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    PositionScreen(positionVm)
}

private val positionItemIdArgument: NavArgumentBuilder.() -> Unit = {
    type = NavType.LongType
}

/**
 * The preferences callback always opens the positions settings group, whatever id is shown.
 */
private fun positionItemDestination(
    app: PlyGroundApp,
    nav: NavHostController,
    shell: ShellState,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val id = entry.arguments?.read { getLong("id") } ?: 0L
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    val onOpenPreferences: () -> Unit = remember(shell) {
        { shell.openPreferences(SettingsGroup.POSITIONS) }
    }
    // Replace the current detail entry instead of stacking another one.
    val onOpenPosition: (Long) -> Unit = remember(nav) {
        { p: Long ->
            nav.navigate("positions/item/$p") {
                // The pattern route matches any detail entry. Going from item 5 to item 7 removes
                // item 5, so Back skips past it.
                popUpTo("positions/item/{id}") { inclusive = true }
            }
        }
    }
    PositionDetailScreen(app, id, onBack, onOpenPreferences, onOpenPosition)
}

private val setIdArgument: NavArgumentBuilder.() -> Unit = {
    type = NavType.LongType
}

/**
 * onOpenItem is keyed on setId as well because the route embeds it: set 3, item 9 gives
 * "sets/3/item/9". A quiz spec travels as its encode() text in a single route segment.
 */
private fun setDestination(
    app: PlyGroundApp,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val setId = entry.arguments?.read { getLong("id") } ?: 0L
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    val onOpenItem: (Long) -> Unit = remember(nav, setId) {
        { it: Long -> nav.navigate("sets/$setId/item/$it") }
    }
    val onStartQuiz: (SetQuizSpec) -> Unit = remember(nav) {
        { spec: SetQuizSpec -> nav.navigate("setquiz/${spec.encode()}") }
    }
    SetScreen(app, setId, onBack, onOpenItem, onStartQuiz)
}

private val setItemIdArgument: NavArgumentBuilder.() -> Unit = {
    type = NavType.LongType
}
