/*
 * The Match Library's jobs outside its composable: reading the history again, handing read files
 * to the import dialogs, storing one imported file, building the .mat files of the selection,
 * flagging a match for analysis and setting up a rematch. Each takes the screen's state holders
 * and the app, so the window and the import and export helpers share them.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.MatImport
import com.pellevan.backgammonplyground.core.MatchFileRead
import com.pellevan.backgammonplyground.core.Opponent
import com.pellevan.backgammonplyground.core.XgImport
import com.pellevan.backgammonplyground.data.GameKey
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.showMessage
import com.pellevan.backgammonplyground.ui.components.RowSelection
import com.pellevan.backgammonplyground.ui.review.MatFiles
import com.pellevan.backgammonplyground.ui.shell.ShellState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Reads the history again and drops from the selection the matches that are gone. */
internal suspend fun reload(
    app: PlyGroundApp,
    matches: MutableState<List<MatchEntity>>,
    selection: MutableState<RowSelection<Long>>,
) {
    HistoryMatchesReloader(app, matches)()
    selection.value = selection.value.keepOnly(matches.value.map { it.id })
}

/**
 * Hands read files to the import dialogs: several files that share a player go to the
 * many-match dialog together, any other file to the one-match dialog in turn. Files that could
 * not be read are reported in [importError].
 */
internal fun startImport(
    importError: MutableState<String?>,
    batch: MutableState<List<MatchFileRead>>,
    queue: MutableState<List<MatchFileRead>>,
    successes: List<MatchFileRead>,
    messages: List<String>,
) {
    if (messages.isNotEmpty()) importError.value = messages.joinToString("\n")
    if (successes.size > 1 && MatchFileRead.commonNames(successes).isNotEmpty()) batch.value = successes
    else queue.value = queue.value + successes
}

/**
 * Replays one read file with [you] (an index into its names) as the user, with the file's own
 * analysis for .xg files, stores it and hands its games to the background analysis through
 * [onImported]. Games that can't be replayed are left out and listed in the result.
 */
internal suspend fun importFile(
    onImported: (List<GameKey>) -> Unit,
    app: PlyGroundApp,
    settings: State<Settings>,
    f: MatchFileRead,
    you: Int,
    both: Boolean,
): MatImport.ImportedMatch {
    val im = withContext(Dispatchers.Default) {
        val replayed = MatImport.replay(f.match, you, skipBad = true)
        f.xg?.let { XgImport.withAnalysis(replayed, it, you) } ?: replayed
    }
    val keys = app.repository.importMatch(im, both, withAnalysis = f.xg != null, minError = settings.value.newErrorsMin)
    onImported(keys)
    return im
}

/** The selected matches as .mat files, named apart; matches whose games were cleared are left out. */
internal suspend fun historyScreenSelectedFiles(
    matches: MutableState<List<MatchEntity>>,
    selection: MutableState<RowSelection<Long>>,
    app: PlyGroundApp,
    settings: State<Settings>,
): List<Pair<String, String>> {
    val ids = selection.value.selected
    val s = settings.value
    return MatFiles.unique(
        matches.value.filter { it.id in ids }.mapNotNull { m ->
            val games = app.repository.games(m.id)
            if (games.isEmpty()) null
            else MatFiles.matchFile(m, games, playerName = s.playerName, humanFirst = s.meFirstInFiles)
        },
    )
}

/**
 * Flags the match's decisions that have no analysis and hands its games with pending decisions
 * to the background analysis.
 */
internal fun reanalyzeMatch(
    scope: CoroutineScope,
    app: PlyGroundApp,
    m: MatchEntity,
    matches: MutableState<List<MatchEntity>>,
    selection: MutableState<RowSelection<Long>>,
    queueAnalysis: (List<GameKey>) -> Unit,
) {
    scope.launch {
        val flagged = app.repository.markForAnalysis(m.id, app.settings.settings.first().cpuAnalysis)
        val games = (flagged + app.repository.gamesWithPending().filter { it.matchId == m.id }).distinct()
        if (games.isEmpty()) showMessage("Every decision of this match is analyzed.") else queueAnalysis(games)
        reload(app, matches, selection)
    }
}

/**
 * Sets the new-game choices to this match's opponent and rules and opens the start screen, where
 * the next match starts like this one.
 */
internal fun rematch(scope: CoroutineScope, app: PlyGroundApp, shell: ShellState, m: MatchEntity) {
    scope.launch {
        val (level, rate) = Opponent.parse(m.cpuLevel)
        app.settings.update {
            it.copy(
                cpuLevel = level, mistakes = rate ?: it.mistakes, opponentEngine = Opponent.engine(m.cpuLevel),
                matchLength = m.length, useCube = m.useCube, jacoby = m.jacoby, crawford = m.crawford,
            )
        }
        shell.newGame()
    }
}
