/*
 * Drives the review screen of one stored match through a single state flow that the screen
 * observes. Startup loads the match and its games, picks the opening game and filter, and then
 * derives the library keys and the player's flagged errors from that loaded state. Navigation
 * methods change the game, position or filter and reset the per-decision view fields at the same
 * time. Re-analysis, evaluation and playout share one job slot, so only one runs at a time. Each
 * engine result replaces a decision, the game is saved through the repository, and the saved pair
 * replaces that game in state.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.CubeContext
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.NewErrors
import com.pellevan.backgammonplyground.core.Reanalysis
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.data.ErrorsMode
import com.pellevan.backgammonplyground.engine.EngineLabel
import com.pellevan.backgammonplyground.engine.Waiting
import com.pellevan.backgammonplyground.engine.WorkItem
import com.pellevan.backgammonplyground.engine.WorkKind
import com.pellevan.backgammonplyground.ui.positions.deepenMove
import com.pellevan.backgammonplyground.ui.positions.libraryKeys
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The review of a stored match: its games, the decisions of the current game and the
 * analysis of the decision on screen.
 *
 * [startGame] opens the review at a specific game and [mistakesOnly] starts out filtered to the
 * mistakes.
 */
class ReviewViewModel(
    val app: PlyGroundApp,
    private val matchId: Long,
    private val startGame: Int? = null,
    private val mistakesOnly: Boolean = false,
    /** Look for games with marked decisions. */
    private val marksCount: Boolean = false,
    /** With marked games: open without a filter. */
    private val markedOnly: Boolean = false,
) : ViewModel() {

    /**
     * Only the filter is set from the constructor; match, games and flags arrive once the first
     * startup coroutine finishes.
     */
    internal val _state = MutableStateFlow(ReviewState(filter = if (mistakesOnly) ReviewFilter.MISTAKES else ReviewFilter.ALL))
    val state: StateFlow<ReviewState> = _state.asStateFlow()

    /** The running re-analysis, evaluation or playout; one at a time. */
    private var reanalysis: Job? = null

    /**
     * Two independent coroutines: one loads the match once, the other follows settings for the
     * life of the view model.
     */
    init {
        // The library is loaded only after match and games are in state, because loadLibrary reads
        // them from the current state value.
        viewModelScope.launch {
            val match = app.repository.match(matchId)
            // Example: startGame 3 with games numbered 1 to 5 gives index 2. A null or unknown
            // startGame gives the last index, and an empty list gives -1 raised to 0.
            val games = app.repository.games(matchId)
            // Open at the requested game when asked for one; otherwise at the last game.
            val index = (games.indexOfFirst { it.first.number == startGame }).takeIf { it >= 0 }
                ?: (games.size - 1).coerceAtLeast(0)
            // True only when the caller asked for marks and at least one game has a non-empty
            // marked list.
            val hasMarks = marksCount && games.any { it.second.marked.isNotEmpty() }
            // With marks and markedOnly the filter becomes null, meaning no filter. The marked
            // view starts on unless the review opened on mistakes.
            _state.update { it.copy(
                loading = false, match = match, games = games, gameIndex = index,
                filter = if (hasMarks && markedOnly) null else it.filter,
                hasMarks = hasMarks, marked = hasMarks && !mistakesOnly,
            ) }
            loadLibrary()
        }
        // Keeps the state's settings current, so later engine calls read depths and names from
        // state rather than from the repository.
        viewModelScope.launch {
            app.settings.settings.collect(ReviewSettingsCollector(this@ReviewViewModel))
        }
    }

    /** The library keys and, under "Top-X", the player's flagged errors as (game, decision). */
    private suspend fun loadLibrary() {
        // Reads one snapshot of state and settings, so flags reflect the games as loaded at this
        // moment.
        val keys = libraryKeys(app)
        val st = _state.value
        val s = app.settings.settings.first()
        val m = st.match
        var flagged: Set<Pair<Int, Int>> = emptySet()
        // Flags are computed only in Top-X mode for a match whose status is 0. Otherwise the empty
        // set below clears any earlier flags.
        if (m != null && s.errorsMode == ErrorsMode.TOP_X && m.status == 0) {
            // The scored error is scaled by a factor taken from the match length before it is
            // rated and ranked.
            val factor = XgRules.errorFactor(m.length)
            // Each error keyed by game index (high 32 bits) and decision index (low 32 bits).
            val errors = buildList {
                // Iteration uses list positions, not game numbers, so flags stay valid while the
                // games list keeps its order.
                st.games.forEachIndexed { gi, (_, g) ->
                    g.decisions.forEachIndexed { i, d ->
                        d.scoredError?.let {
                            // Decisions without a scored error are skipped entirely.
                            val w = it * factor
                            // Only player 0's decisions count, and only when unhinted and rated at
                            // least ERROR. Example: game index 2, decision 5 packs to (2 shl 32)
                            // or 5 = 8589934597.
                            if (d.player == 0 && !d.hinted && severityAtLeastError(w)) add((gi.toLong() shl 32) or i.toLong() to w)
                        }
                    }
                }
            }
            // Unpacking reverses the key. 8589934597 shr 32 gives game 2, and the low 32 bits give
            // decision 5.
            flagged = NewErrors.topX(errors, s.topX, s.errorMin, s.topXFiledOf(m.id))
                .map { pack -> (pack shr 32).toInt() to (pack and 0xFFFFFFFFL).toInt() }.toSet()
        }
        // Library keys and error flags are written in one update, so the screen never shows one
        // without the other.
        _state.update { it.copy(library = keys, goingIn = flagged) }
    }

    private fun severityAtLeastError(w: Float): Boolean = XgRules.severity(w).atLeast(Severity.ERROR)

    /**
     * Does not check i against the games list; position goes back to the first decision of the
     * chosen game.
     */
    fun selectGame(i: Int) {
        _state.update { it.copy(
            gameIndex = i, position = 0, candidate = null,
            collapsed = false, cubeShown = false, turnCube = null,
        ) }
    }

    /**
     * Position returns to 0 because the filter changes which decisions the state lists.
     */
    fun setFilter(f: ReviewFilter) =
        _state.update { it.copy(
            // Any filter other than "all" turns the marked games off.
            filter = f, marked = it.marked && f == ReviewFilter.ALL, position = 0,
            candidate = null, collapsed = false, cubeShown = false, turnCube = null,
        ) }

    /** Toggles showing only the marked games; a missing filter becomes "all". */
    fun toggleMarked() = _state.update {
        // Turning marked on or off also resets position, since the visible decisions change.
        it.copy(
            marked = !it.marked, filter = it.filter ?: ReviewFilter.ALL, position = 0,
            candidate = null, collapsed = false, cubeShown = false, turnCube = null,
        )
    }

    /**
     * Clamps into the current decision list. Example: with 10 decisions, pos 12 becomes 9; with
     * none, any pos becomes 0.
     */
    fun go(pos: Int) =
        _state.update { it.copy(
            position = pos.coerceIn(0, (it.decisions.size - 1).coerceAtLeast(0)),
            candidate = null, collapsed = false, cubeShown = false, turnCube = null,
        ) }

    /** Shows or hides the cube line before the current checker play. A stored cube evaluation
     *  is reused; otherwise it is computed here. */
    fun toggleCube() {
        val st = _state.value
        // A second call while the cube line is shown just hides it, keeping the last turnCube
        // until navigation clears it.
        if (st.cubeShown) { _state.update { it.copy(cubeShown = false) }; return }
        val match = st.match ?: return
        val game = st.game ?: return
        // Nothing happens for an out-of-range position or a non-checker decision.
        val turn = st.decisions.getOrNull(st.position) ?: return
        val d = turn.value
        if (d.kind != DecisionKind.CHECKER) return
        // The same player's cube decision before this checker play, back to the previous checker play.
        var at: DecisionRecord? = null
        // turn.index is a position in the full game's decisions, so the walk covers only cube
        // decisions since the previous checker play.
        for (i in turn.index - 1 downTo 0) {
            val r = game.decisions[i]
            if (r.kind == DecisionKind.CHECKER) break
            if (r.player == d.player && (r.kind == DecisionKind.DOUBLE || r.kind == DecisionKind.NO_DOUBLE)) {
                at = r; break
            }
        }
        // A stored cube evaluation is shown directly with no engine call.
        if (at?.cubeEval != null) {
            _state.update { it.copy(cubeShown = true, turnCube = TurnCube(at, at.cubeEval, true)) }
            return
        }
        // The context comes from the checker decision's own score, cube and player, not from the
        // earlier cube record.
        val ctx = CubeContext(match.length, d.score, d.crawford, match.jacoby, d.cube, d.player)
        // The line appears at once without an evaluation while the engine runs.
        _state.update { it.copy(cubeShown = true, turnCube = TurnCube(at, null, true, true)) }
        viewModelScope.launch {
            // Depth is read when the coroutine starts, from the settings held in state.
            val depth = _state.value.settings.cubeCode
            // Any engine failure becomes a null evaluation, which is then shown as a cube not
            // available.
            val cubeEval = runCatching { app.engine.run(waiting = Waiting.ANALYSIS) { it.cubeDecision(d.board, ctx, depth) } }.getOrNull()
            _state.update {
                // Only while the same decision is still on screen.
                val now = it.decisions.getOrNull(it.position) ?: return@update it
                // Identity comparison: if the user moved to another decision, the late result is
                // dropped.
                if (now.value !== d) return@update it
                it.copy(turnCube = TurnCube(at, cubeEval, cubeEval?.cubeAvailable ?: false))
            }
        }
    }

    /** The next decision in the filtered review, crossing into the next game at its end. */
    fun next() {
        // At the last decision of the last game nothing happens; otherwise a new game opens at
        // position 0.
        val st = _state.value
        if (st.position < st.decisions.size - 1) go(st.position + 1)
        else if (st.gameIndex < st.games.size - 1) selectGame(st.gameIndex + 1)
    }

    /** The previous decision, crossing into the last decision of the previous game. */
    fun previous() {
        val st = _state.value
        if (st.position > 0) go(st.position - 1)
        else if (st.gameIndex > 0) _state.update {
            // The game index is changed first so that prev.decisions belongs to the previous game
            // when its last position is chosen.
            val prev = it.copy(gameIndex = it.gameIndex - 1)
            prev.copy(
                position = (prev.decisions.size - 1).coerceAtLeast(0),
                candidate = null, collapsed = false, cubeShown = false, turnCube = null,
            )
        }
    }

    /** Select the decision or, for the selected decision, toggle the collapsed view. */
    fun tapDecision(pos: Int) =
        if (pos == _state.value.position) _state.update { it.copy(collapsed = !it.collapsed) }
        else go(pos)

    /**
     * Changing the candidate does not touch position or the cube line.
     */
    fun selectCandidate(i: Int?) = _state.update { it.copy(candidate = i) }
    fun setView(v: ReviewView) = _state.update { it.copy(view = v) }

    /** A .mat file of the whole match or of the current game, as filename and content. */
    fun exportMat(wholeMatch: Boolean): Pair<String, String>? {
        val st = _state.value
        val match = st.match ?: return null
        if (st.games.isEmpty()) return null
        // current is null for the whole match; an out-of-range game index ends the export with
        // null.
        val current = if (wholeMatch) null else st.games.getOrNull(st.gameIndex) ?: return null
        return MatFiles.matchFile(match, st.games, current, st.settings.playerName, st.settings.meFirstInFiles)
    }

    /** Re-evaluate the match or the current game, saving each game as it is done. */
    fun reanalyze(r: ReanalyzeRequest) {
        val st = _state.value
        val match = st.match ?: return
        // Shares the slot with evaluate and playOut; a call while any of them runs is ignored.
        if (reanalysis?.isActive == true) return // already running: one re-analysis at a time
        val indexes = if (r.wholeMatch) st.games.indices.toList() else listOf(st.gameIndex)
        val re = Reanalysis(app.engine.of(r.engine), r.checker.code, r.cube.code)
        // The total is counted before the job starts and is used both for the progress pair and
        // for the work item's remaining count.
        val targets = indexes.sumOf { idx -> st.games[idx].second.decisions.count { re.wanted(it, r.cpu) } }
        reanalysis = viewModelScope.launch {
            // The work item leaves the list when the job ends by any exit.
            currentCoroutineContext()[Job]?.invokeOnCompletion { app.work.remove("review") }
            _state.update { it.copy(progress = 0 to targets, message = null) }
            var done = 0
            var completedGames = 0
            try {
                for (idx in indexes) {
                    // Each game is read from the current state, not the snapshot, so updates made
                    // since the call are the base.
                    val (entity, game) = _state.value.games[idx]
                    val out = game.decisions.toMutableList()
                    game.decisions.forEachIndexed { i, d ->
                        if (!re.wanted(d, r.cpu)) return@forEachIndexed
                        // Re-posted before every decision with the remaining count targets - done;
                        // its stop action cancels this same job.
                        app.work.put(WorkItem("review", WorkKind.REANALYSIS, "Review: analyze again", targets - done, targets) { AppLog.i("Review: analyze again stopped from Data and help"); stopReanalysis() })
                        // Runs under an engine label naming the game and decision; each result
                        // replaces the decision at the same index.
                        val fresh = withContext(EngineLabel("Review: game ${idx + 1}, decision ${i + 1}", true)) { ReanalyzeDecision(this@ReviewViewModel, r, re, d, match) }
                        out[i] = fresh; done++
                        _state.update { it.copy(progress = done to targets) }
                    }
                    val updated = game.copy(decisions = out)
                    // Saved per game.
                    val saved = app.repository.saveReanalyzedGame(entity, updated, match.length)
                    completedGames++
                    _state.update {
                        val games = it.games.toMutableList()
                        games[idx] = saved to updated
                        it.copy(games = games)
                    }
                }
                _state.update { it.copy(progress = null) }
            } catch (c: CancellationException) {
                // Games finished before the stop stay saved.
                _state.update { it.copy(progress = null, message = "Stopped. $completedGames of ${indexes.size} games were analyzed again.") }
                // Rethrown so the job ends as cancelled after the message is set.
                throw c
            } catch (t: Throwable) {
                // Any other failure ends the loop with a message; games saved earlier stay saved.
                _state.update { it.copy(progress = null, message = "Analysis failed: ${t.message}") }
            }
        }
    }

    /** Evaluate the decision on screen with the requested engine and depths. */
    fun evaluate(r: ReanalyzeRequest) {
        val st = _state.value
        val match = st.match ?: return
        val turn = st.decisions.getOrNull(st.position) ?: return
        val cube = turn.value
        if (reanalysis?.isActive == true) return
        // The cube line counts only while it is shown.
        val shown = st.turnCube.takeIf { st.cubeShown }
        val gameNumberIndex = st.gameIndex
        val engine = app.engine.of(r.engine)
        val cubeCode = r.cube.code
        // Decides only the wording of the done message: checker depth for a checker play without a
        // shown cube line, cube depth otherwise.
        val fromCandidates = shown == null && cube.kind == DecisionKind.CHECKER
        val done = "Evaluated: " + r.engine.label +
            " " + (if (fromCandidates) r.checker.label() else "cube " + r.cube.label()) + "."
        // The turn, its game and the shown cube line are passed on as they are now; the
        // evaluation publishes its own progress and message.
        reanalysis = viewModelScope.launch {
            ReviewEvaluation(this@ReviewViewModel, shown, match, cube, gameNumberIndex, turn.index, engine, r, cubeCode, done)()
        }
    }

    /** Stop an in-flight re-analysis; completed games stay saved. */
    fun stopReanalysis() {
        // Cancels whichever job holds the slot: re-analysis, evaluation or playout.
        reanalysis?.cancel()
    }

    /** Re-analyze the current decision at the playout depths and save its game. */
    fun playOut() {
        val st = _state.value
        val match = st.match ?: return
        val turn = st.decisions.getOrNull(st.position) ?: return
        val cube = turn.value
        val gIdx = st.gameIndex
        if (reanalysis?.isActive == true) return
        // Playout depths come from settings with the true flag; the engine comes from the analysis
        // setting.
        val checkerDepth = st.settings.checkerDepth(true)
        val cubeDepth = st.settings.cubeDepth(true)
        reanalysis = viewModelScope.launch {
            _state.update { it.copy(message = "Playing out the games…") }
            // Start time for the duration written to the log after success.
            val t0 = System.currentTimeMillis()
            val re = Reanalysis(app.engine.of(st.settings.analysisEngine), checkerDepth.code, cubeDepth.code)
            val updated = try {
                val context = EngineLabel("Review: play out game ${gIdx + 1}, decision ${turn.index + 1}", true)
                withContext(context) { ReviewPlayOutDecision(this@ReviewViewModel, st, re, cube, match)() }
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                AppLog.error("Review: play out failed", t)
                _state.update { it.copy(message = "Analysis failed: ${t.message}") }
                return@launch
            }
            AppLog.i("Review: played out game ${gIdx + 1} decision ${turn.index + 1} (${checkerDepth.label()} / ${cubeDepth.label(true)}) in ${System.currentTimeMillis() - t0} ms")
            // Like evaluate, the result replaces the decision at turn.index in the game read now,
            // then that game is saved.
            val (entity, game) = _state.value.games[gIdx]
            val list = game.decisions.toMutableList()
            list[turn.index] = updated
            val updatedGame = game.copy(decisions = list)
            val saved = app.repository.saveReanalyzedGame(entity, updatedGame, match.length)
            _state.update {
                val games = it.games.toMutableList()
                games[gIdx] = saved to updatedGame
                it.copy(games = games, message = null)
            }
        }
    }

    /** Search the chosen candidate to full depth, then recompute the decision's error
     *  against the new best when the played move is among the candidates. */
    fun deepenCandidate(i: Int) {
        val st = _state.value
        val match = st.match ?: return
        val current = st.decisions.getOrNull(st.position) ?: return
        val checker = current.value.checker ?: return
        val source = checker.candidates.getOrNull(i) ?: return
        val dice = current.value.dice ?: return
        // A candidate searched as deep as the best has nothing to gain.
        if (source.plies == checker.candidates.first().plies) {
            _state.update { it.copy(message = "That play is already searched to full depth.") }
            return
        }
        // This job is not stored in the shared slot, so the slot guard and stopReanalysis do not
        // apply to it.
        viewModelScope.launch {
            _state.update { it.copy(message = "Searching the play to full depth…") }
            val cubeContext = CubeContext(match.length, current.value.score, current.value.crawford, match.jacoby, current.value.cube, current.value.player)
            val deep = try {
                // The cube depth is asked with whether the match has a length above zero.
                val cube = st.settings.cubeDepth(match.length > 0)
                deepenMove(app, null, current.value.board, current.value.player, cubeContext, dice, checker, source.move, cube.code)
            } catch (t: Throwable) {
                AppLog.error("Review: deepening a play failed", t)
                _state.update { it.copy(message = "Analysis failed: ${t.message}") }
                return@launch
            }
            // The candidate whose move reaches the same position as the recorded move.
            val played = current.value.move?.let { m ->
                val result = current.value.board.applyMove(current.value.player, m)
                // The played candidate is found by comparing resulting boards. It stays null when
                // there is no move, the move cannot be applied, or no candidate matches.
                result?.let { r -> deep.candidates.firstOrNull { current.value.board.applyMove(current.value.player, it.move) == r } }
            }
            // Example: best equity 0.412 and played 0.380 give error 0.032. If the played move is
            // best the error is 0, and if no candidate matches the old error is kept.
            val updated = current.value.copy(
                checker = deep,
                error = if (played != null) (deep.candidates.first().equity - played.equity).coerceAtLeast(0f) else current.value.error,
            )
            // Uses the game index captured before launch, even if the user changed games
            // meanwhile.
            val (entity, game) = _state.value.games[st.gameIndex]
            val list = game.decisions.toMutableList()
            list[current.index] = updated
            val saved = app.repository.saveReanalyzedGame(entity, game.copy(decisions = list), match.length)
            _state.update {
                val games = it.games.toMutableList()
                games[st.gameIndex] = saved to game.copy(decisions = list)
                it.copy(games = games, message = null)
            }
        }
    }

    /** Bring back the match's original evaluations. */
    fun restoreOriginal() {
        val st = _state.value
        val match = st.match ?: return
        // Blocked while a job holds the slot, so a restore cannot race a re-analysis.
        if (reanalysis?.isActive == true) return
        viewModelScope.launch {
            RestoreOriginal(st, this@ReviewViewModel, match)
        }
    }

    /**
     * Clears both progress-free status text and failure messages.
     */
    fun dismissMessage() = _state.update { it.copy(message = null) }

    /** Jump to the next mistake, crossing into later games; nothing happens without one. */
    fun nextMistake() {
        // The target pair comes from the state; without a next mistake nothing changes.
        val (gameIndex, position) = _state.value.getNextMistake() ?: return
        _state.update {
            it.copy(
                gameIndex = gameIndex, position = position,
                candidate = null, collapsed = false, cubeShown = false, turnCube = null,
            )
        }
    }

    /** Jump to the previous mistake. */
    fun previousMistake() {
        // Mirrors nextMistake in the other direction, with the same resets and the same no-op when
        // none exists.
        val (gameIndex, position) = _state.value.getPreviousMistake() ?: return
        _state.update {
            it.copy(
                gameIndex = gameIndex, position = position,
                candidate = null, collapsed = false, cubeShown = false, turnCube = null,
            )
        }
    }

}
