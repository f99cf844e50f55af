/*
 * Picks and runs one engine analysis for a deep-dive version, packaged as a suspend function value
 * that takes a coroutine scope. Every branch calls the app engine with the same engine kind.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import com.pellevan.backgammonplyground.core.DeepDive
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.ui.positions.comparePlays
import com.pellevan.backgammonplyground.ui.positions.deepenPlays
import com.pellevan.backgammonplyground.ui.positions.positionAnalysis

import kotlinx.coroutines.CoroutineScope

internal class AnalysisRunner(private val mode: DeepDiveViewModel.Mode, private val viewModel: DeepDiveViewModel, private val engineKind: EngineKind, private val version: DeepDive.Version, private val keep: List<Move>, private val settings: Settings, private val stageIdx: Int?, private val had: VersionResult?, private val checkerDepth: Depth, private val cubeDepth: Depth) : suspend (CoroutineScope) -> PositionAnalysis {
    /**
     * The order of checks matters: compare mode wins even when stageIdx is set, and its comparison
     * is bounded by the compare max and cut settings.
     */
    override suspend fun invoke(scope: CoroutineScope): PositionAnalysis = if (mode.compare) viewModel.app.engine.run(engineKind, null, comparePlays(version.position, engineKind, keep, settings.deepDiveCompareMax, settings.deepDiveCompareCut)) else if (stageIdx != null) {
        // stageIdx indexes mode.checker and mode.cube together. Otherwise, a prior result with
        // checker data at stage Int.MAX_VALUE is deepened; anything else gets a fresh analysis at
        // checkerDepth and cubeDepth.
        viewModel.app.engine.run(engineKind, null, positionAnalysis(version.position, engineKind, mode.checker[stageIdx], mode.cube[stageIdx], keep))
    } else if (had?.analysis?.checker != null && had.stage == Int.MAX_VALUE) viewModel.app.engine.run(engineKind, null, deepenPlays(version.position, had.analysis, checkerDepth, cubeDepth, keep)) else viewModel.app.engine.run(engineKind, null, positionAnalysis(version.position, engineKind, checkerDepth, cubeDepth, keep))
}
