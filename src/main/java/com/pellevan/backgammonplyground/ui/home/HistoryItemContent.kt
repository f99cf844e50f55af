/*
 * Draws one history row by index. It picks the match, looks up its analysis progress by id and
 * checks whether that id is in the current selection, then builds the row's action callbacks and
 * passes everything to HistoryRow. Some callbacks write shared MutableState (selection, toDelete,
 * matches, summaryOf, addErrorsOf), so the surrounding screen reacts to selection changes, pending
 * deletions, summary requests and requests to add a match's errors. The other callbacks hand off to helpers that navigate through the shell or
 * launch work in the given scope.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.GameKey
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.ui.components.RowSelection
import com.pellevan.backgammonplyground.ui.game.AnalysisProgress
import com.pellevan.backgammonplyground.ui.shell.ShellState
import kotlinx.coroutines.CoroutineScope

// Content of one history list item: resolves the match at the index and shows it with HistoryRow.
internal class HistoryItemContent(
    private val items: List<MatchEntity>,
    private val analysisProgress: Map<Long, AnalysisProgress>,
    private val order: List<Long>,
    private val shell: ShellState,
    private val scope: CoroutineScope,
    private val app: PlyGroundApp,
    private val selection: MutableState<RowSelection<Long>>,
    private val toDelete: MutableState<MatchEntity?>,
    private val matches: MutableState<List<MatchEntity>>,
    private val summaryOf: MutableState<MatchEntity?>,
    private val addErrorsOf: MutableState<MatchEntity?>,
    /** Opens a match on the game screen by id. */
    private val openMatch: (Long) -> Unit,
    /** Hands games with pending decisions to the background analysis. */
    private val queueAnalysis: (List<GameKey>) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val m = items[index]
        // Progress is null when the map has no entry for this match id.
        val progress = analysisProgress[m.id]
        val contains = selection.value.selected.contains(m.id)
        // Callbacks are remembered per row so HistoryRow receives stable parameters.
        val onToggleSelect = remember(m, order) { HistoryScreenSelectRow(m, order, selection) }
        val onOpen = remember(shell, m) { { openMatch(m.id); shell.open("game") } }
        // This only records the match in toDelete, and nothing is removed here.
        val onDelete = remember(m) { { toDelete.value = m } }
        val onReanalyze = remember(scope, app, m) { { reanalyzeMatch(scope, app, m, matches, selection, queueAnalysis) } }
        val onSummary = remember(m) { { summaryOf.value = m } }
        val onViewSummary = remember(shell, m) { HistoryScreenOpenReview(shell, m) }
        val onRematch = remember(scope, app, m) {
            {
                rematch(
                    scope,
                    app,
                    shell,
                    m,
                )
            }
        }
        HistoryRow(
            m,
            contains,
            onToggleSelect,
            onOpen,
            onDelete,
            onReanalyze,
            onSummary,
            onViewSummary,
            onRematch,
            progress,
            onQuiz = remember(shell, m) { HistoryScreenOpenQuiz(shell, m) },
            onFavourite = remember(scope, app, m) { HistoryScreenToggleFavouriteAction(scope, app, m, matches, selection) },
            onStats = remember(scope, app, m) { HistoryScreenToggleStatsAction(scope, app, m, matches, selection) },
            onAddErrors = remember(m) { { addErrorsOf.value = m } },
        )
    }
}
