/*
 * A destination for the game-quiz runner that reads its spec as a QuizSpec and keys its view model
 * "gamequiz-<spec>". The route table registers "gamequiz/{spec}" through gameQuizRunnerDestination
 * in Main.kt, which decodes the spec as the GameQuizSpec the quiz menu encodes; this copy stays
 * out of the build.
 */
package com.pellevan.backgammonplyground

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavBackStackEntry
import androidx.savedstate.read
import com.pellevan.backgammonplyground.ui.positions.QuizScreen
import com.pellevan.backgammonplyground.ui.positions.QuizViewModel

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
