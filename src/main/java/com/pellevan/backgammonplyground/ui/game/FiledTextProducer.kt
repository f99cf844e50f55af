/*
 * Suspending producer that stores filedText for the view model's app and the game-over match id
 * and matchOver flag into a ProduceStateScope's value.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.compose.runtime.ProduceStateScope
import com.pellevan.backgammonplyground.ui.positions.filedText

internal class FiledTextProducer(
    private val vm: GameViewModel,
    private val info: GameOverInfo,
) {
    suspend operator fun invoke(scope: ProduceStateScope<String?>) {
        scope.value = filedText(vm.app, info.matchId, info.matchOver)
    }
}
