/*
 * Registers four navigation destinations on a NavGraphBuilder: a position detail inside a set, a
 * set quiz, a game-quiz menu and a game-quiz runner. Each destination reads its route arguments
 * from the back-stack entry, falls back to a default when they are absent, and passes them to a
 * screen. Both quiz routes carry an encoded spec string that is decoded inside the QuizViewModel
 * initializer. The menu's start callback encodes a GameQuizSpec into the runner route, so the menu
 * must come before the runner on the back stack.
 */
package com.pellevan.backgammonplyground

import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.savedstate.read
import com.pellevan.backgammonplyground.ui.home.SettingsGroup
import com.pellevan.backgammonplyground.ui.positions.GameQuizMenuScreen
import com.pellevan.backgammonplyground.ui.positions.GameQuizSpec
import com.pellevan.backgammonplyground.ui.positions.PositionDetailScreen
import com.pellevan.backgammonplyground.ui.positions.QuizScreen
import com.pellevan.backgammonplyground.ui.positions.QuizSpec
import com.pellevan.backgammonplyground.ui.positions.QuizViewModel
import com.pellevan.backgammonplyground.ui.sets.SetQuizSpec
import com.pellevan.backgammonplyground.ui.shell.ShellState

/**
 * Shows one position of a set, addressed by the set id and the item id, and lets the screen move
 * between items of the same set.
 */
private fun NavGraphBuilder.setItemDestination(
    app: PlyGroundApp,
    nav: NavHostController,
    shell: ShellState,
) {
    composable(
        route = "sets/{set}/item/{id}",
        arguments = listOf(
            navArgument("set") { type = NavType.LongType },
            navArgument("id") { type = NavType.LongType },
        ),
    ) { entry ->
        val setId = entry.arguments?.read { getLong("set") } ?: 0L
        // When the arguments bundle is null, both ids fall back to 0L rather than failing.
        val id = entry.arguments?.read { getLong("id") } ?: 0L
        PositionDetailScreen(
            app = app,
            id = id,
            onBack = { nav.popBackStack() },
            onOpenSettings = { shell.openPreferences(SettingsGroup.POSITIONS) },
            onOpenSibling = { next ->
                // Replace the current entry instead of stacking a new one.
                nav.navigate("sets/$setId/item/$next") {
                    // The pattern route with inclusive = true pops the current item entry before
                    // pushing the sibling. Stepping through five items still leaves one item
                    // entry, so Back returns to whatever was shown before the set.
                    popUpTo("sets/{set}/item/{id}") { inclusive = true }
                }
            },
            setId = setId,
        )
    }
}

private fun NavGraphBuilder.quizDestination(
    app: PlyGroundApp,
    nav: NavHostController,
) {
    // The spec is read as a string and becomes empty when absent. The ViewModel is then built from
    // a default QuizSpec plus the decoded set spec.
    composable(
        route = "quiz/{spec}",
    ) { entry ->
        val spec = entry.arguments?.read { getString("spec") }.orEmpty()
        // Keyed per spec so a different spec builds a fresh session.
        val vm = viewModel<QuizViewModel>(
            key = "setquiz-$spec",
            initializer = { QuizViewModel(app, QuizSpec(), setQuiz = SetQuizSpec.decode(spec)) },
        )
        QuizScreen(viewModel = vm, onBack = { nav.popBackStack() })
    }
}

private fun NavGraphBuilder.gameQuizDestination(
    app: PlyGroundApp,
    nav: NavHostController,
) {
    composable(
        route = "gamequiz?match={match}",
        arguments = listOf(
            navArgument("match") {
                type = NavType.LongType
                // The default lets a plain "gamequiz" route match with no match id.
                defaultValue = -1L
            },
        ),
    ) { entry ->
        val arg = entry.arguments?.read { getLong("match") } ?: -1L
        // -1 and 0 both become null. For example, match=7 gives 7, and a missing query gives -1,
        // which gives null.
        val preMatch = arg.takeIf { it > 0 }
        GameQuizMenuScreen(
            app = app,
            preMatchId = preMatch,
            onBack = { nav.popBackStack() },
            onStart = { spec -> nav.navigate("gamequiz/${spec.encode()}") },
        )
    }
}

private fun NavGraphBuilder.gameQuizRunnerDestination(
    app: PlyGroundApp,
    nav: NavHostController,
) {
    composable(
        route = "gamequiz/{spec}",
        arguments = listOf(navArgument("spec") { type = NavType.StringType }),
    ) { entry ->
        val spec = entry.arguments?.read { getString("spec") }.orEmpty()
        // The "gamequiz-" prefix keeps this ViewModel apart from a "setquiz-" one built from the
        // same spec string.
        val vm = viewModel<QuizViewModel>(
            key = "gamequiz-$spec",
            initializer = { QuizViewModel(app, QuizSpec(), GameQuizSpec.decode(spec)) },
        )
        QuizScreen(viewModel = vm, onBack = { nav.popBackStack() })
    }
}
