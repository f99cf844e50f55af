/*
 * Sets up the app's navigation graph. buildNavGraph registers each route string and its typed
 * arguments, then hands each destination to a screen function along with the shared app, view
 * models, shell state and nav controller. Each navArgument is set up by its own helper. The
 * setquiz, gamequiz and positions/quiz routes declare no argument list, so their spec is read as a
 * plain string. quizRoute builds one QuizViewModel per spec from the current ViewModelStoreOwner
 * and passes it, with back and selection callbacks, to the shared QuizScreen.
 */
package com.pellevan.backgammonplyground

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelStoreOwnerDefaults
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.savedstate.read
import com.pellevan.backgammonplyground.ui.game.GameViewModel
import com.pellevan.backgammonplyground.ui.position.PositionViewModel
import com.pellevan.backgammonplyground.ui.positions.QuizScreen
import com.pellevan.backgammonplyground.ui.positions.QuizViewModel
import com.pellevan.backgammonplyground.ui.shell.ShellState

/**
 * Inside each composable lambda, `this` is the destination's AnimatedContentScope, which is passed
 * to the screen together with the back stack entry.
 */
private fun buildNavGraph(
    app: PlyGroundApp,
    gameVm: GameViewModel,
    hasMatch: Boolean,
    nav: NavHostController,
    positionVm: PositionViewModel,
    shell: ShellState,
    navGraph: NavGraphBuilder
) {
    navGraph.composable("start") { entry ->
        startScreen(app, gameVm, hasMatch, nav, this, entry)
    }
    navGraph.composable("game") { entry ->
        gameScreen(gameVm, nav, this, entry)
    }
    // The id is a required path segment, while game, mistakes, marks and markedOnly travel as
    // query parameters after the question mark.
    navGraph.composable(
        route = "review/{id}?game={game}&mistakes={mistakes}&marks={marks}&markedOnly={markedOnly}",
        arguments = listOf(
            navArgument("id") { reviewIdArgument(this) },
            navArgument("game") { gameArgument(this) },
            navArgument("mistakes") { mistakesArgument(this) },
            navArgument("marks") { marksArgument(this) },
            navArgument("markedOnly") { markedOnlyArgument(this) }
        )
    ) { entry ->
        reviewScreen(app, nav, this, entry)
    }
    navGraph.composable(
        "blunder/{id}?marked={marked}",
        arguments = listOf(
            navArgument("id") { blunderIdArgument(this) },
            navArgument("marked") { markedArgument(this) }
        )
    ) { entry ->
        blunderScreen(app, nav, this, entry)
    }
    navGraph.composable("position") { entry ->
        positionScreen(positionVm, this, entry)
    }
    navGraph.composable(
        "positions/item/{id}",
        arguments = listOf(navArgument("id") { positionsItemIdArgument(this) })
    ) { entry ->
        positionItemScreen(app, nav, shell, this, entry)
    }
    // Collection-scoped set.
    navGraph.composable(
        "sets/{id}",
        arguments = listOf(navArgument("id") { setsIdArgument(this) })
    ) { entry ->
        setScreen(app, nav, this, entry)
    }
    // Collection-scoped item — carries the set.
    navGraph.composable(
        "sets/{set}/item/{id}",
        arguments = listOf(
            navArgument("set") { setArgument(this) },
            navArgument("id") { setItemIdArgument(this) }
        )
    ) { entry ->
        setItemScreen(app, nav, shell, this, entry)
    }
    // With no navArgument list, spec arrives as a string segment that the screen parses itself.
    navGraph.composable("setquiz/{spec}") { entry ->
        setQuizScreen(app, nav, this, entry)
    }
    // Match-scoped quiz menu.
    navGraph.composable(
        "gamequizmenu?match={match}",
        arguments = listOf(navArgument("match") { matchArgument(this) })
    ) { entry ->
        gameQuizMenuScreen(app, nav, this, entry)
    }
    navGraph.composable("gamequiz/{spec}") { entry ->
        gameQuizScreen(app, nav, this, entry)
    }
    navGraph.composable("deepdive") { entry ->
        deepDiveScreen(app, nav, shell, this, entry)
    }
    // Positions quiz — the shared QuizScreen with a QuizViewModel per spec.
    navGraph.composable("positions/quiz/{spec}") { entry ->
        quizRoute(app, nav, this, entry)
    }
}

// The ViewModel is keyed by spec so each quiz set gets its own instance.
@Composable
private fun quizRoute(app: PlyGroundApp, nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // If the arguments bundle or the spec is absent, this falls back to an empty spec rather than
    // throwing.
    val spec = entry.arguments?.read { getString("spec") } ?: ""
    // The prefix keeps these entries apart from other ViewModels in the same store, so spec "abc"
    // is stored under "quiz-abc".
    val quizKey = "quiz-$spec"
    // Inside a NavHost destination this is the back stack entry, so the ViewModel lives as long as
    // that entry.
    val owner = LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    val builder = InitializerViewModelFactoryBuilder().apply {
        // This initializer runs only when the store has no QuizViewModel under quizKey, so
        // returning to the same spec reuses the existing instance.
        addInitializer(QuizViewModel::class) { createQuizViewModel(app, spec, this) }
    }
    val vm: QuizViewModel = viewModel(
        QuizViewModel::class,
        owner,
        quizKey,
        builder.build(),
        ViewModelStoreOwnerDefaults.getViewModelCreationExtras(owner)
    )
    // Keying remember on nav keeps the same lambda across recompositions and rebuilds it only if
    // the controller changes.
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    // The selected Long is forwarded unchanged to quizSelected, which decides where to navigate.
    val onQuizSelected: (Long) -> Unit = remember(nav) { { v -> quizSelected(nav, v) } }
    QuizScreen(vm, onBack, onQuizSelected)
}
