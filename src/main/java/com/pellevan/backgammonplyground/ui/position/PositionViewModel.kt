/*
 * Holds a single PositionState flow for a backgammon position screen and changes it in response to
 * UI calls. Board and match edits all go through edit(), which clears any analysis and entered
 * play. It also saves the previous Edited snapshot for undo, unless the edit continues a keyed
 * gesture. Play entry builds a list of steps through the entry helper in the state; setSteps turns
 * a complete list into a play, and afterPlay then either selects that play in the analysis list or
 * re-analyzes. Analysis and deepening run in viewModelScope, guarded by the analyzing flag, and
 * write their result or error back with update. Import and export go through PositionIds and
 * PositionSetup, and deepDive hands its request on through app.pendingDeepDive.
 */
package com.pellevan.backgammonplyground.ui.position

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.AnalysisSettings
import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.CubeChoice
import com.pellevan.backgammonplyground.core.CubeState
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DeepDive
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.Dice
import com.pellevan.backgammonplyground.core.DiceSource
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.MatchController
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.MoveNotation
import com.pellevan.backgammonplyground.core.OppositeSwipe
import com.pellevan.backgammonplyground.core.PlayEntry
import com.pellevan.backgammonplyground.core.Player
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.PositionIds
import com.pellevan.backgammonplyground.core.PositionSetup
import com.pellevan.backgammonplyground.core.Step
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.core.TapPlays
import com.pellevan.backgammonplyground.engine.Waiting
import com.pellevan.backgammonplyground.ui.deepdive.DeepDiveRequest
import com.pellevan.backgammonplyground.ui.positions.deepenMove
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State and logic for the position screen: board editing, import and export,
 * play entry and analysis.
 */
class PositionViewModel(val app: PlyGroundApp) : ViewModel() {
    private val _state = MutableStateFlow(PositionState())
    val state: StateFlow<PositionState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Settings are mirrored into the state for the lifetime of the view model, so a
            // settings change (such as setOppositeSwipe) reaches the UI here and never goes
            // through edit or the undo history.
            app.settings.settings.collect { s ->
                _state.update { it.copy(settings = s) }
            }
        }
    }

    // Undo history of edited states, bounded. A gesture (drag across points)
    // is ONE undo step, keyed so consecutive same-key edits inside the window
    // join it.
    private val history = ArrayDeque<Edited>()
    /**
     * Key and time of the previous edit, compared in edit() to decide whether the next edit joins
     * the same undo step.
     */
    private var lastKey: String? = null
    private var lastAt = 0L

    /** Any board edit resets the analysis: it described the discarded position. */
    private fun edit(key: String? = null, f: (PositionState) -> PositionState) {
        val now = System.currentTimeMillis()
        val before = _state.value.edited
        // A keyed edit joins when it has the same key and comes less than GESTURE_MILLIS after the
        // previous edit. Because lastAt moves forward on every edit, a long swipe keeps joining as
        // long as each gap stays under 1.5 s. For example, swipes on "point 5" at 0 ms, 1000 ms
        // and 2200 ms form one step; unkeyed taps never join.
        val joins = key != null && key == lastKey && now - lastAt < GESTURE_MILLIS
        _state.update {
            // The lambda receives the state with analysis, selection, message and entered play
            // already reset, so any message it sets survives.
            f(it.copy(
                checker = null, cubeEval = null, selected = 0,
                message = null, steps = emptyList(), play = null,
                cubeChoice = null,
            ))
        }
        lastKey = key
        lastAt = now
        // A snapshot is saved only when the edited fields really changed, so a no-op such as a tap
        // that is capped back to the same count adds no undo step.
        if (!joins && _state.value.edited != before) {
            history.addLast(before)
            // Once more than MAX_UNDO snapshots are held, the oldest is dropped.
            if (history.size > MAX_UNDO) history.removeFirst()
        }
        _state.update { it.copy(canUndo = history.isNotEmpty()) }
    }

    fun undo() {
        val e = history.removeLastOrNull() ?: return
        // Clearing the key makes the next gesture start a new undo step instead of merging into
        // the one just undone.
        lastKey = null
        _state.update {
            // The snapshot restores only the edited fields; analysis and play are cleared exactly
            // as edit() clears them.
            it.copy(
                board = e.board, onRoll = e.onRoll, dice = e.dice,
                matchLength = e.matchLength, score = e.score,
                crawford = e.crawford, jacoby = e.jacoby, cube = e.cube,
                offered = e.offered, canUndo = history.isNotEmpty(),
                checker = null, cubeEval = null, selected = 0,
                message = null, steps = emptyList(), play = null,
                cubeChoice = null,
            )
        }
    }

    fun dismissMessage() = _state.update { it.copy(message = null) }

    // -- board editing --------------------------------------------------------

    fun setBrush(p: Int) = _state.update { it.copy(brush = p) }

    fun setOppositeSwipe(on: Boolean) {
        viewModelScope.launch { app.settings.update { it.copy(oppositeSwipe = on) } }
    }

    /**
     * Tapping slot k sets the point to k + 1 checkers; tapping the topmost
     * checker removes it, and tapping the top slot of a tall stack adds one.
     * Opponent checkers on the point are replaced.
     */
    fun tapPoint(target: Int, slot: Int) {
        edit { state ->
            val p = state.brush
            val o = Player.other(p)
            // Board counts are indexed from each player's own side, so player 1's index is
            // mirrored: target 0 is index 23 for player 1. The opponent's count on the same
            // physical point is at 23 - idx.
            val idx = if (p == 0) target else 23 - target
            val n = state.board.count(p, idx)
            val opp = state.board.count(o, 23 - idx)
            // Examples with no opponent checkers present: n=3 and a tap on slot 2 gives 2,
            // removing the top checker; n=6 and slot 4 gives 7; n=3 and slot 0 gives 1. When
            // opponent checkers are on the point, the result is always slot + 1.
            var want = when {
                opp > 0 -> slot + 1
                slot >= 4 && n >= 5 -> n + 1 // tall stack: add one
                n == slot + 1 -> slot
                else -> slot + 1
            }
            // The cap is 15 minus this player's checkers elsewhere, as counted by onBoard. For
            // example, with onBoard 13 and n=2 the cap is 4, so a wanted 6 becomes 4 and the
            // message is shown.
            val available = 15 - (state.board.onBoard(p) - n)
            val capped = want > available
            want = minOf(want, available)
            // Adding my checkers removes opponent ones on the point.
            val b = setCount(setCount(state.board, o, 23 - idx, 0), p, idx, want)
            state.copy(board = b,
                message = if (capped) "All 15 checkers are on the board." else null,
            )
        }
    }

    fun swipePoint(swiped: Int, swipe: Int) {
        edit(key = "point $swiped") { state ->
            val (target, delta) = OppositeSwipe.of(
                swiped, swipe, state.settings.oppositeSwipe,
            )
            // Whichever side already has checkers on the point is the one that changes; player 0
            // is checked first, and the brush applies only to an empty point.
            val existing = when {
                state.board.count(0, target) > 0 -> 0
                state.board.count(1, 23 - target) > 0 -> 1
                else -> state.brush
            }
            val idx = if (existing == 0) target else 23 - target
            val n = state.board.count(existing, idx)
            val available = 15 - (state.board.onBoard(existing) - n)
            // Going below zero is clamped silently; only going over the cap produces the message.
            val want = (n + delta).coerceIn(0, available)
            val b = setCount(state.board, existing, idx, want)
            state.copy(board = b, message = if (n + delta > available) {
                "All 15 checkers are on the board."
            } else null)
        }
    }

    fun swipeBar(player: Int, delta: Int) {
        edit(key = "bar $player") { state ->
            val n = state.board.bar(player)
            val available = 15 - (state.board.onBoard(player) - n)
            // Index 24 is the bar for setCount. Unlike the point edits, capping here shows no
            // message.
            state.copy(board = setCount(state.board, player, 24, (n + delta).coerceIn(0, available)))
        }
    }

    /** Tapping a bar checker removes it and those above; tapping past the stack adds one. */
    fun tapBar(player: Int, slot: Int) {
        edit {
            val n = it.board.bar(player)
            // A tap below the top keeps `slot` checkers, removing the tapped one and those above
            // it. Otherwise one checker is added unless all 15 are already counted. For example,
            // n=2 and slot 0 gives 0; n=2 and slot 3 gives 3, or stays at 2 when onBoard is 15, in
            // which case edit() records nothing.
            val want = if (slot < n) slot else minOf(n + 1, n + 15 - it.board.onBoard(player))
            it.copy(board = setCount(it.board, player, 24, want))
        }
    }

    fun clear() = edit { it.copy(board = Board.fromSides(IntArray(25), IntArray(25))) }

    fun startPosition() = edit { it.copy(board = Board.INITIAL) }

    /**
     * Each side's per-player counts are exchanged index for index, so the layout is mirrored for
     * the other colour. The score is reversed and a cube owner is flipped, while a centered cube
     * (owner -1) stays as it is. The player on roll is not changed.
     */
    fun swapSides() = edit { it.copy(
        board = Board.fromSides(
            IntArray(25) { s -> it.board.count(1, s) },
            IntArray(25) { s -> it.board.count(0, s) },
        ),
        score = it.score.reversed(),
        cube = if (it.cube.owner == -1) it.cube
        else it.cube.copy(owner = Player.other(it.cube.owner)),
    ) }

    fun setOnRoll(p: Int) = edit { it.copy(onRoll = p) }

    /**
     * dice is a list of two entries, where null means the die is not set.
     */
    fun setDie(i: Int, v: Int?) = edit {
        val d = it.dice.toMutableList()
        d[i] = v
        it.copy(dice = d)
    }

    fun clearDice() = edit { it.copy(dice = listOf(null, null)) }

    /**
     * Example: a score of 5-2 moved to a 5-point match becomes 4-2.
     */
    fun setMatchLength(n: Int) = edit {
        // Clamp the score into the new length; money play (0) resets it to 0-0.
        val score = if (n == 0) listOf(0, 0) else it.score.map { s -> minOf(s, n - 1) }
        it.copy(matchLength = n, score = score)
    }

    fun setScore(player: Int, v: Int) = edit {
        // In money play (length 0) the maximum is 0, so any score is forced to 0.
        val max = maxOf(0, it.matchLength - 1)
        val s = it.score.toMutableList()
        s[player] = v.coerceIn(0, max)
        it.copy(score = s)
    }

    fun setCrawford(on: Boolean) = edit { it.copy(crawford = on) }
    fun setJacoby(on: Boolean) = edit { it.copy(jacoby = on) }
    fun setOffered(on: Boolean) = edit { it.copy(offered = on) }

    /** A value of 1 or less is the centered starting cube; a raised cube with
     *  no owner (-1) goes to player 0. */
    fun setCube(value: Int, owner: Int) = edit {
        it.copy(cube = if (value <= 1) CubeState() else CubeState(
            value, if (owner == -1) 0 else owner,
        ))
    }

    /**
     * Tapping the selected row again sets -1, meaning no selection; deepDive treats -1 as row 0.
     */
    fun select(i: Int) = _state.update { it.copy(selected = if (it.selected == i) -1 else i) }

    // -- import / export -------------------------------------------------------

    /**
     * Import a position id. Sets the board AND the match state.
     * @return null on success, else the reason.
     */
    fun import(text: String): String? = runCatching { PositionIds.parse(text) }.fold(
        onSuccess = { s ->
            edit { it.copy(
                board = s.board, onRoll = s.onRoll,
                dice = listOf(s.dice?.d1, s.dice?.d2),
                matchLength = s.matchLength, score = s.score,
                crawford = s.crawford, jacoby = s.jacoby, cube = s.cube,
                offered = s.doubled && s.dice == null,
            ) }
            _state.update { it.copy(message = "Imported the ${s.format}." +
                if (s.doubled) " A double is on offer: take or pass." else "") }
            null
        },
        onFailure = { it.message ?: "Could not read that position." },
    )

    /** Opens a position sent from elsewhere, optionally with the move that was played. */
    fun openSent(text: String, played: Move? = null) {
        // Leave play mode before loading.
        _state.update { it.copy(playMode = false) }
        // A blank request is treated as an import failure with its own reason.
        val error = if (text.isBlank()) "No position came with the request."
        else import(text.trim())
        if (error != null) {
            // An unreadable position leaves a blank board, not the previous one.
            clear()
            _state.update { it.copy(message = "The position sent could not be read: $error") }
            return
        }
        // Show the played move as the entered play; only a rolled position has one.
        if (played != null && _state.value.hasDice) {
            // Entering the play directly makes it the completed play, so tap and drag entry are
            // blocked until it is cleared.
            _state.update { it.copy(
                message = "Played: ${MoveNotation.format(it.board, it.onRoll, played)}",
                playMode = true,
                steps = played.steps,
                play = played,
            ) }
        }
    }

    /** The position being edited as an XGID or a GNU id. */
    fun exportId(xgid: Boolean): String {
        val st = _state.value
        val setup = PositionSetup(
            board = st.board,
            onRoll = st.onRoll,
            dice = if (st.hasDice) Dice(st.dice[0]!!, st.dice[1]!!) else null,
            cube = if (st.isCrawford) CubeState() else st.cube,
            matchLength = st.matchLength,
            score = st.score,
            crawford = st.isCrawford,
            jacoby = st.jacoby,
            doubled = st.isOffered,
            format = "",
        )
        return if (xgid) PositionIds.toXgid(setup) else PositionIds.toGnu(setup)
    }

    // -- add to study ----------------------------------------------------------

    /**
     * The position as a study card, with the match score kept. Null when the
     * position has a problem.
     */
    fun study(): StudyPosition? {
        val st = _state.value
        // Any problem makes study() return null; deepDive relies on that and reports st.problem.
        if (st.problem != null) return null
        val setup = PositionSetup(
            board = st.board,
            onRoll = st.onRoll,
            dice = if (st.hasDice) Dice(st.dice[0]!!, st.dice[1]!!) else null,
            cube = if (st.isCrawford) CubeState() else st.cube,
            matchLength = st.matchLength,
            score = st.score,
            crawford = st.isCrawford,
            jacoby = st.jacoby,
            format = "XGID",
        )
        // A cube offer is studied from the side that answers it.
        val onRoll = if (st.isOffered) Player.other(st.onRoll) else st.onRoll
        // The setup is turned to the answering side when a double is offered.
        return StudyPosition(StudyPosition.turned(setup, onRoll), st.isOffered, false)
    }

    // -- deep dive -------------------------------------------------------------

    /** Hands the position and the decision picked in the list to the deep dive. */
    fun deepDive() {
        val st = _state.value
        val p = study() ?: run {
            _state.update { it.copy(message = st.problem) }
            return
        }
        val e = st.cubeEval
        // A checker analysis takes priority over a cube evaluation. An empty move, meaning no
        // legal play, gives nothing to follow.
        val tracked: DeepDive.Tracked? = if (st.checker != null) {
            st.checker.candidates.getOrNull(st.selected.coerceAtLeast(0))?.move
                ?.takeIf { !it.isEmpty() }
                ?.let { DeepDive.Tracked.Play(it) }
        } else if (e != null) {
            DeepDive.Tracked.Cube(
                if (st.isOffered) {
                    // When a double is offered, TAKE is chosen if doubleTake is no greater than
                    // doublePass, else PASS. Otherwise the choice follows shouldDouble.
                    if (e.doubleTake <= e.doublePass) DecisionKind.TAKE else DecisionKind.PASS
                } else {
                    if (e.shouldDouble) DecisionKind.DOUBLE else DecisionKind.NO_DOUBLE
                }
            )
        } else null
        if (tracked == null) {
            _state.update { it.copy(message = if (st.checker != null) {
                "There is no play to follow with this roll."
            } else {
                "Analyze the position first: the deep dive follows the play you pick in the list."
            }) }
            return
        }
        // The request is posted to an app-wide holder rather than returned. The candidate list is
        // empty when only a cube evaluation exists, and the current analysis travels with it.
        app.pendingDeepDive.value = DeepDiveRequest(
            p, tracked, st.checker?.candidates?.map { it.move } ?: emptyList(),
            st.engine, st.checkerDepth, st.cubeDepth,
            analysis = PositionAnalysis(st.checker, st.cubeEval),
        )
    }

    // -- play entry ------------------------------------------------------------

    fun setPlayMode(on: Boolean) = _state.update { st ->
        val e = st.entry
        // Entering play mode when no move is legal completes the empty play at once, so the user
        // has nothing to enter.
        if (on && e != null && !e.options.canMove && st.play == null) {
            st.copy(message = "No legal move with this roll.", playMode = true, play = Move.NONE)
        } else {
            st.copy(playMode = on)
        }
    }

    fun tapPlay(target: Int) {
        val st = _state.value
        val e = st.entry ?: return
        // Entry is ignored outside play mode, once a play is complete, or while analysis runs.
        if (!st.playMode || st.play != null || st.analyzing) return
        if (e.isPointTap(st.steps, target)) {
            val plays = e.pointPlays(st.steps, target)
            if (plays.isEmpty()) return
            if (plays.size == 1) {
                setSteps(plays.single().steps)
            } else {
                // Several plays reach the tapped point: take the one the engine ranks best.
                viewModelScope.launch {
                    // The engine ranking runs in a coroutine, using the state as it was at the
                    // tap; setSteps reads the entry again when it finishes.
                    val choice = bestPointPlay(app, st, e, plays)
                    // The choice is applied only if steps are unchanged since the snapshot and no
                    // play is set.
                    if (_state.value.steps == st.steps &&
                        _state.value.play == null
                    ) {
                        setSteps(choice.steps)
                    }
                }
            }
            return
        }
        // The entry returns null when a tap does not extend the steps, and the state is then left
        // as it is.
        e.tap(st.steps, target)?.let { setSteps(it) }
    }

    /*
     * Chooses which candidate play a tapped entry applies. It ranks moves at depth 1 with the entry's
     * dice. It then takes the first ranked move whose resulting board equals some play's board,
     * falling back to the first play.
     */
    /** Picks the tapped [e]ntry's play path, preferring the engine's highest-ranked matching move. */
    private suspend fun bestPointPlay(
        app: PlyGroundApp,
        st: PositionState,
        e: PlayEntry,
        plays: List<TapPlays.PointPlay>,
    ): TapPlays.PointPlay {
        val ranked = runCatching {
            app.engine.run(st.engine) { engine ->
                engine.rankMoves(st.board, st.ctx(), e.d1, e.d2, Depth(1).code, null).candidates
            }
        }.getOrDefault(emptyList())
        return ranked.firstNotNullOfOrNull { c ->
            val target = st.board.applyMove(st.onRoll, c.move)
            plays.firstOrNull { st.board.applyMove(st.onRoll, it.move) == target }
        } ?: plays.first()
    }

    fun dragPlay(from: Int, to: Int) {
        val st = _state.value
        val e = st.entry ?: return
        if (!st.playMode || st.play != null || st.analyzing) return
        e.drag(st.steps, from, to)?.let { setSteps(it) }
    }

    fun undoPlayStep() {
        val st = _state.value
        if (st.analyzing || st.steps.isEmpty()) return
        // Removing a step always reopens the play, since a shorter step list is never complete.
        _state.update { it.copy(selected = 0, steps = it.steps.dropLast(1), play = null) }
    }

    fun clearDecision() = _state.update {
        it.copy(
            selected = 0,
            steps = emptyList(),
            // With no legal move the (empty) play is already complete.
            play = if (it.entry?.options?.canMove == false) Move.NONE else null,
            cubeChoice = null,
        )
    }

    fun setCubeChoice(c: CubeChoice?) = _state.update { it.copy(cubeChoice = c) }

    private fun setSteps(steps: List<Step>) {
        val e = _state.value.entry ?: return
        // move() gives a complete play, or null while the steps are still partial.
        val play = e.move(steps)
        _state.update { it.copy(steps = steps, play = play) }
        if (play != null) afterPlay()
    }

    /** A finished play is shown in the list if it was searched as deep as the best one, else analyzed. */
    private fun afterPlay() {
        val st = _state.value
        val a = st.checker ?: return
        if (a.candidates.isEmpty()) return
        val i = st.playIndex
        // A play that is already in the list and searched to the same number of plies as the best
        // play is simply selected. Otherwise the whole position is re-analyzed so that the entered
        // play is ranked fairly.
        if (i != null && a.candidates[i].plies == a.candidates[0].plies) {
            _state.update { it.copy(selected = i) }
        } else {
            analyze()
        }
    }

    // -- analysis --------------------------------------------------------------

    fun setEngine(e: EngineKind) = _state.update { it.copy(engineChoice = e) }

    fun setLevel(checker: Depth, cube: Depth) = _state.update { it.copy(level = checker to cube) }

    /** Searches one candidate to the depth of the best one. */
    fun deepen(i: Int) {
        val st = _state.value
        val ch = st.checker ?: return
        val c = ch.candidates.getOrNull(i) ?: return
        // Deepening needs both dice, because it searches the given roll.
        if (st.analyzing || !st.hasDice) return
        if (c.plies == ch.candidates.first().plies) {
            _state.update { it.copy(message = "That play is already searched to full depth.") }
            return
        }
        // The analyzing flag is set before launching, so repeat calls and play entry are refused
        // until the result is written.
        _state.update { it.copy(analyzing = true, message = null) }
        viewModelScope.launch {
            val r = runCatching {
                deepenMove(
                    app, st.engine, st.board, st.onRoll, st.ctx(),
                    Dice(st.dice[0]!!, st.dice[1]!!), ch, c.move, st.cubeDepth.code,
                )
            }
            // On success the returned analysis replaces the checker analysis, which leaves the
            // cube evaluation untouched. Any failure clears the flag and shows the error.
            _state.update { s ->
                r.fold(
                    onSuccess = { a -> s.copy(analyzing = false, checker = a) },
                    onFailure = { e -> s.copy(analyzing = false, message = "Analysis failed: ${e.message}") },
                )
            }
        }
    }

    /**
     * Returns the running job so a caller can wait for it, or null when analysis is refused.
     * Refusal happens if analysis is already running, if the position has a problem, or if a play
     * is half entered.
     */
    fun analyze(): Job? {
        val st = _state.value
        if (st.analyzing) return null
        st.problem?.let { msg ->
            _state.update { it.copy(message = msg) }
            return null
        }
        if (st.playMode && st.hasDice && st.play == null && st.steps.isNotEmpty()) {
            _state.update { it.copy(message = "Finish your play first, or clear it.") }
            return null
        }
        _state.update { it.copy(analyzing = true, message = null) }
        return viewModelScope.launch {
            // The analysis works on the snapshot taken at the start, and edits made meanwhile do
            // not change its input.
            analyzePosition(st)
        }
    }

    /*
     * Runs one engine analysis on a snapshot of position state and writes the outcome back into the
     * view model's state. With both dice set, a MatchController ranks checker plays; without dice, the
     * engine prices the cube instead. The result is a pair in which only one half is non-null. On
     * success the analyzing flag is cleared and the selection is set. On any thrown failure the flag
     * is cleared and the message is stored.
     */
    /** Ranks moves with the live dice, or prices the cube, off state snapshots. */
    private suspend fun analyzePosition(st: PositionState) {
        val plies = st.checkerDepth.code
        val cubePlies = st.cubeDepth.code
        val ctx = st.ctx()
        // hasDice must imply both entries are non-null; this runs before runCatching, so a null
        // die throws out of run.
        val dice = if (st.hasDice) Dice(st.dice[0]!!, st.dice[1]!!) else null
        val result = runCatching {
            app.engine.run(st.engine, Waiting.ANALYSIS) { engine ->
                if (dice != null) {
                    val controller = MatchController(
                        engine,
                        DiceSource.secure(),
                        AnalysisSettings(plies, cubePlies),
                    )
                    // An empty play counts as none, so only a non-empty play reaches
                    // analyzeChecker.
                    val played = st.play?.takeIf { !it.isEmpty() }
                    controller.analyzeChecker(st.board, ctx, dice, played, plies) to null
                } else {
                    null to engine.cubeDecision(st.board, ctx, cubePlies)
                }
            }
        }
        result.fold(
            onSuccess = { (c, e) ->
                _state.update {
                    // The selection index is taken from the state as it looks with the new result.
                    val withResult = it.copy(checker = c, cubeEval = e)
                    it.copy(
                        analyzing = false,
                        selected = withResult.playIndex ?: 0,
                        checker = c, cubeEval = e,
                        message = if (c?.candidates?.isEmpty() == true)
                            "No legal move with this roll." else null,
                    )
                }
            },
            onFailure = { err ->
                _state.update {
                    it.copy(analyzing = false, message = "Analysis failed: ${err.message}")
                }
            },
        )
    }

    companion object {
        /**
         * Maximum number of undo snapshots kept.
         */
        private const val MAX_UNDO = 200
        /**
         * Largest gap, in milliseconds, between keyed edits that still counts as one gesture.
         */
        private const val GESTURE_MILLIS = 1500L

        /** The board with [player]'s count at [index] set to [n]. */
        fun setCount(b: Board, player: Int, index: Int, n: Int): Board {
            // Both sides' 25 counts are copied, indices 0 to 23 for points and 24 for the bar.
            // Only the one entry is then replaced before the board is rebuilt.
            val me = IntArray(25) { b.count(0, it) }
            val opp = IntArray(25) { b.count(1, it) }
            (if (player == 0) me else opp)[index] = n
            return Board.fromSides(me, opp)
        }
    }
}
