/*
 * Runs the engine analysis again for one saved quiz card, inside a coroutine context labelled with
 * the card's id. Any failure other than cancellation is logged and gives null.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.engine.EngineLabel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

/**
 * Analyzes the saved position again under its own engine label; a failure other than
 * cancellation is logged and gives null.
 */
private suspend fun QuizViewModel.refreshAnalysis(sp: SavedPosition, settings: Settings): PositionAnalysis? =
    runCatching {
        // runCatching would also catch cancellation. onFailure therefore rethrows
        // CancellationException so that coroutine cancellation still propagates, and only other
        // errors are logged.
        withContext(EngineLabel("Quiz: card ${sp.id} analyzed again")) { analyzeAgainBlock(sp, settings) }
    }.onFailure { if (it is CancellationException) throw it else AppLog.error("Quiz: analyzing again failed", it) }.getOrNull()
