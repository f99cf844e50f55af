/*
 * Supplies the navigation destinations for a Compose navigation host: a start screen, a game
 * screen and a review screen, each fed callbacks that navigate by route strings. The review
 * helpers build routes of the form review/{id} with optional query parameters. The argument
 * builders give those parameters their types and defaults. reviewDestination reads the parameters
 * back from the back stack entry and creates a ReviewViewModel keyed by all of them.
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
import com.pellevan.backgammonplyground.core.CpuLevel
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.MatchRules
import com.pellevan.backgammonplyground.core.MistakeRate
import com.pellevan.backgammonplyground.ui.game.GameScreen
import com.pellevan.backgammonplyground.ui.game.GameViewModel
import com.pellevan.backgammonplyground.ui.review.ReviewScreen
import com.pellevan.backgammonplyground.ui.review.ReviewViewModel
import com.pellevan.backgammonplyground.ui.shell.StartScreen

/**
 * The start destination: the start screen with its new-game and start-match callbacks.
 */
@Composable
private fun startDestination(
    app: PlyGroundApp,
    gameVm: GameViewModel,
    hasMatch: Boolean,
    nav: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Remembered so the callbacks keep their identity across recompositions.
    val onNewGame = remember(nav) { { nav.navigate("game") { gameNavOptions(this) } } }
    // Keyed on both the view model and the controller, so the lambda is rebuilt if either changes;
    // it forwards the four chosen settings to startMatch unchanged.
    val onStartMatch = remember(gameVm, nav) {
        { length: MatchRules, cpuLevel: CpuLevel, mistakeRate: MistakeRate, engineKind: EngineKind ->
            startMatch(gameVm, nav, length, cpuLevel, mistakeRate, engineKind)
        }
    }
    StartScreen(
        app = app,
        gameVm = gameVm,
        hasMatch = hasMatch,
        onNewGame = onNewGame,
        onStartMatch = onStartMatch,
    )
}

/** Opens the review of a match with marks shown. */
private fun reviewNavigate(nav: NavHostController, id: Long) {
    // Omitted parameters take their declared defaults: game becomes 0, which reviewDestination
    // reads as no specific game, and mistakes and markedOnly become false.
    nav.navigate("review/$id?marks=true")
}

/** Opens the review of a match at the given game, showing mistakes and marks. */
private fun reviewMistakesNavigate(nav: NavHostController, id: Long, game: Int) {
    nav.navigate("review/$id?game=$game&mistakes=true&marks=true")
}

/** Opens the review of a match at the given game, showing only marked positions. */
private fun reviewMarkedNavigate(nav: NavHostController, id: Long, game: Int) {
    // Sets markedOnly without mistakes, so the resulting ViewModel key differs from the mistakes
    // route for the same id and game.
    nav.navigate("review/$id?game=$game&marks=true&markedOnly=true")
}

/**
 * Pops back to the existing start entry without removing it, so leaving a game never rebuilds the
 * start destination.
 */
@Composable
private fun gameDestination(
    gameVm: GameViewModel,
    nav: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Remembered so the drawer callbacks keep their identity across recompositions.
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack("start", false) } }
    // These three are keyed only on the controller; their lambdas call the review helpers above
    // with the match id and, where given, the game.
    val onOpenReview = remember(nav) { { id: Long -> reviewNavigate(nav, id) } }
    val onReviewMistakes = remember(nav) { { id: Long, g: Int -> reviewMistakesNavigate(nav, id, g) } }
    val onReviewMarked = remember(nav) { { id: Long, g: Int -> reviewMarkedNavigate(nav, id, g) } }
    GameScreen(
        gameVm = gameVm,
        onBack = onBack,
        // Each of these opens the full-screen review; the game-specific ones start at that game.
        onOpenReview = onOpenReview,
        onReviewMistakes = onReviewMistakes,
        onReviewMarked = onReviewMarked,
    )
}

/**
 * Reads the review parameters from the entry and shows the review screen, which pops one entry
 * when closed.
 */
@Composable
private fun reviewDestination(
    app: PlyGroundApp,
    nav: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Falls back to 0 only when the entry has no arguments at all.
    val id = entry.arguments?.read { getLong("id") } ?: 0L
    // A game index of 0 means no specific game.
    val game = entry.arguments?.read { getInt("game") }?.takeIf { it > 0 }
    // Each flag falls back to false when the entry has no arguments.
    val mistakes = entry.arguments?.read { getBoolean("mistakes") } ?: false
    val marksOn = entry.arguments?.read { getBoolean("marks") } ?: false
    val markedOnly = entry.arguments?.read { getBoolean("markedOnly") } ?: false
    // All arguments are part of the key so opening the review with different arguments creates a
    // fresh ViewModel instead of reusing the previous one.
    val reviewKey = "review-$id-$game-$mistakes-$marksOn-$markedOnly"
    // For example, id 7 with marks only gives the key review-7-null-false-true-false, because a
    // game of 0 becomes null before the key is built.
    val vm: ReviewViewModel = viewModel(key = reviewKey) {
        createReviewViewModel(app, id, game, mistakes, marksOn, markedOnly, this)
    }
    // Remembered so the callback keeps its identity across recompositions.
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    ReviewScreen(vm, onBack)
}

// ── nav-argument builders ──

private fun longArgument(builder: NavArgumentBuilder) {
    // No default is set, so every review route has to carry the id in its path.
    builder.type = NavType.LongType
}

private fun intArgument(builder: NavArgumentBuilder) {
    // The default of 0 is the value that reviewDestination turns into no specific game.
    builder.type = NavType.IntType
    builder.defaultValue = 0
}

private fun mistakesArgument(builder: NavArgumentBuilder) {
    builder.type = NavType.BoolType
    // A default of false lets routes leave this flag out entirely.
    builder.defaultValue = false
}

private fun marksArgument(builder: NavArgumentBuilder) {
    builder.type = NavType.BoolType
    // A default of false lets routes leave this flag out entirely.
    builder.defaultValue = false
}

private fun markedOnlyArgument(builder: NavArgumentBuilder) {
    builder.type = NavType.BoolType
    // A default of false lets routes leave this flag out entirely.
    builder.defaultValue = false
}

// ── ViewModel initializers ──

// `extras` is the initializer's CreationExtras receiver.
private fun createReviewViewModel(
    app: PlyGroundApp,
    id: Long,
    game: Int?,
    mistakes: Boolean,
    marksOn: Boolean,
    markedOnly: Boolean,
    extras: CreationExtras,
): ReviewViewModel = ReviewViewModel(app, id, game, mistakes, marksOn, markedOnly)
