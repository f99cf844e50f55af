/*
 * Each emitted Settings is turned into the engine's AnalysisSettings and handed to the controller
 * before it is stored in UI state. The meter check reads the old stored settings, so it must run
 * before the state update.
 */
package com.pellevan.backgammonplyground.ui.game

import com.pellevan.backgammonplyground.core.AnalysisSettings
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.data.AnalysisTiming
import com.pellevan.backgammonplyground.data.MeterMode
import com.pellevan.backgammonplyground.data.QuickCubeCheck
import com.pellevan.backgammonplyground.data.Settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Pushes new settings into the controller and UI state; refreshes the meter when it gets switched on.
internal class GameViewModelSettingsCollector(private val vm: GameViewModel) : FlowCollector<Settings> {
    override suspend fun emit(value: Settings) {
        // cpuPlies stays null unless cpuAnalysis is on. With quiet play, BACKGROUND timing defers
        // the analysis and NONE timing turns it off. quickCubePlies is 0 when quiet play is on or
        // the check is OFF, and otherwise it is the Depth code for its plies.
        vm.controller.settings =
            AnalysisSettings(
                plies = value.playCheckerCode,
                cubePlies = value.playCubeCode,
                cpuPlies = if (value.cpuAnalysis) value.playCheckerCode else null,
                deferred = value.quietPlay && value.analysisTiming == AnalysisTiming.BACKGROUND,
                none = value.quietPlay && value.analysisTiming == AnalysisTiming.NONE,
                autoPlies = value.autoFinishDepth.plies,
                autoChecker = value.autoCheckerCode,
                autoCube = value.autoCubeCode,
                quickCubePlies = if (value.quietPlay) 0
                            else if (value.quickCubeCheck == QuickCubeCheck.OFF) 0
                            else Depth(plies = value.quickCubeCheck.plies).code
            )
        // True only when the stored meter is OFF and the new meter is not, for example a change
        // from OFF to any other mode.
        val turningOn = value.meter != MeterMode.OFF && vm._state.value.settings.meter == MeterMode.OFF
        vm._state.update { it.copy(settings = value) }
        // The meter is refreshed only if a match is loaded.
        if (turningOn) vm._state.value.match?.let { vm.updateMeter(it) }
    }
}
