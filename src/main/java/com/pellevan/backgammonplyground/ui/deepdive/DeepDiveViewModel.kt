/*
 * Holds one deep dive's state as a StateFlow. initial() builds the state from the request during
 * construction, or rebuilds a saved investigation. The init coroutines then fill in engine and
 * depths the request left null, and keep engine, closeWithin, grid fill and colours following the
 * settings. Every change goes through _state.update, so the coroutines and readers see one shared
 * state value.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DecisionMath
import com.pellevan.backgammonplyground.core.DeepDive
import com.pellevan.backgammonplyground.core.DeepDive.CubeScope
import com.pellevan.backgammonplyground.core.DeepDive.Tracked
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.MoveFilter
import com.pellevan.backgammonplyground.core.MoveGenerator
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.MoveNotation
import com.pellevan.backgammonplyground.core.Player
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.PositionIds
import com.pellevan.backgammonplyground.core.PositionSeries
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.data.PositionSetsRepository
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.engine.EngineLabel
import com.pellevan.backgammonplyground.engine.WorkItem
import com.pellevan.backgammonplyground.engine.WorkKind
import com.pellevan.backgammonplyground.ui.positions.comparePlays
import com.pellevan.backgammonplyground.ui.positions.deepenPlays
import com.pellevan.backgammonplyground.ui.positions.positionAnalysis
import com.pellevan.backgammonplyground.ui.positions.searchedDeeply
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeepDiveViewModel(
    val app: PlyGroundApp,
    private val request: DeepDiveRequest,
) : ViewModel() {

    /**
     * Declared before the init block so the coroutines there find it set; initial() reads only
     * request, which is already assigned at this point. The only writable copy of the state; the
     * UI reads it through the read-only state below.
     */
    internal val _state = MutableStateFlow(initial())
    val state: StateFlow<DeepDiveState> = _state.asStateFlow()
    /**
     * Only one run is kept here; ensure checks it, so at most one loop is active. stop cancels it
     * and sets it to null, and onCleared cancels it so running work stops with the screen.
     */
    private var job: Job? = null

    init {
        viewModelScope.launch {
            // Only the first settings value is read here; request values win through the elvis,
            // while beavers always come from the request.
            val s = app.settings.settings.first()
            // A positive matchLength selects the match-play variants of the checker and cube depth
            // settings.
            val match = request.base.setup.matchLength > 0
            _state.update {
                it.copy(
                    engine = it.engine ?: s.analysisEngine,
                    checkerDepth = it.checkerDepth ?: s.checkerDepth(match),
                    cubeDepth = it.cubeDepth ?: s.cubeDepth(match),
                    beavers = request.base.beavers,
                    closeWithin = s.deepDiveClose,
                )
            }
        }
        // Follow later changes to the settings while the deep dive is open.
        viewModelScope.launch {
            // distinctUntilChanged keeps changes to other settings from rewriting the state; the
            // engine is replaced only when the settings engine itself changes after the first value.
            var lastEngine: EngineKind? = null
            app.settings.settings
                .map { s -> s.analysisEngine to s.deepDiveClose }
                .distinctUntilChanged()
                .collect { (engine, close) ->
                    val engineChanged = lastEngine != null && lastEngine != engine
                    lastEngine = engine
                    _state.update { st ->
                        st.copy(
                            engine = if (engineChanged) engine else st.engine,
                            closeWithin = close,
                        )
                    }
                }
        }
        // Grid fill and colours follow the deep-dive settings too.
        viewModelScope.launch {
            SettingsMapFlow(app.settings.settings).collect(StateUpdater(this@DeepDiveViewModel))
        }
    }

    private fun initial(): DeepDiveState {
        val p = request.base
        // In the distinctBy below, every move whose applyMove throws gets the key null, so only
        // the first such move stays.
        val options = if (p.isChecker) {
            val d = p.dice!!
            // An empty candidate list falls back to every legal move for side 0 with the two dice
            // values.
            val det = request.candidates.ifEmpty { MoveGenerator.legalMoves(p.board, 0, d.d1, d.d2) }
            // The move actually played leads the list, then the candidates; plays that
            // reach the same board are kept once.
            (listOfNotNull((request.tracked as? DeepDive.Tracked.Play)?.move) + det)
                .filter { !it.isEmpty() }
                .distinctBy { runCatching { p.board.applyMove(0, it) }.getOrNull() }
                .map { m -> DeepDive.Tracked.Play(m) }
        } else if (request.base.doubled) {
            // A cube position already doubled offers only the two answers to the double.
            listOf(DeepDive.Tracked.Cube(DecisionKind.TAKE), DeepDive.Tracked.Cube(DecisionKind.PASS))
        } else {
            listOf(
                DeepDive.Tracked.Cube(DecisionKind.NO_DOUBLE),
                DeepDive.Tracked.Cube(DecisionKind.TAKE),
                DeepDive.Tracked.Cube(DecisionKind.PASS),
            )
        }
        // For checker plays, the tracked play and the presets are matched to their option entries.
        val wanted = if (!p.isChecker) options else (listOf(request.tracked) + request.preset).map { t -> options.firstOrNull { same(p, it, t) } ?: t }
        // Up to four tracked entries, without duplicates.
        val top = wanted.fold(emptyList<DeepDive.Tracked>()) { acc, t -> if (acc.any { same(p, it, t) }) acc else acc + t }.take(DeepDive.MAX_TRACKED)
        // Tracked entries missing from the options are appended to them.
        val offered = options + top.filter { t -> options.none { same(p, it, t) } }
        // tracked always has four slots, with nulls padding after the tracked entries; an
        // undoubled cube position tracks its three options and leaves one null.
        val tracked = top + List(DeepDive.MAX_TRACKED - top.size) { null }
        // Open on the mode implied by the position.
        val startMode = when {
            !p.isChecker -> DiveMode.CUBE
            else -> DiveMode.CHECKERS
        }
        // TAKE scope is chosen only for a doubled cube decision; checker positions and undoubled
        // cube positions use ALL.
        val scope = if (p.isChecker || !p.doubled) DeepDive.CubeScope.ALL else DeepDive.CubeScope.TAKE
        val fresh = DeepDiveState(
            base = p, baseAnalysis = request.analysis,
            options = offered, tracked = tracked,
            dims = listOf(DimSetup(startMode)),
            cubeView = scope,
            engine = request.engine, checkerDepth = request.checker, cubeDepth = request.cube,
        )
        // Rebuild a saved investigation when one is given.
        request.restore?.let { r -> restored(fresh, r)?.let { return it } }
        // Reached when there is nothing to restore or restored() yields null.
        return fresh
    }

    /*
     * Rebuilds a deep-dive state from a saved copy and changes its analysis settings, keeping all
     * screen state in one MutableStateFlow. restored merges the saved rules into the current options,
     * using same to skip duplicates. It re-plans versions through DeepDive.plan and passes the result
     * through withLosses. setAnalysis calls stop() before launching a coroutine that reads the
     * settings flow, then rewrites results and may call ensure().
     */

    /**
     * Rebuild the deep-dive as it was saved ([DiveSave]). Returns null, after
     * logging the error, if the save can no longer be read.
     */
    private fun restored(s: DeepDiveState, r: DiveSave): DeepDiveState? =
        runCatching {
            // Re-map each saved slot to its rule, padded out to four slots.
            val rules = r.tracked.map { it?.tracked() }.take(DeepDive.MAX_TRACKED)
            val dims = r.dims.map { it.dim() }
            // take(DeepDive.MAX_TRACKED) above keeps rules.size at most four, so the padding count
            // never goes negative; two saved rules get two nulls appended.
            val saved = rules + List(DeepDive.MAX_TRACKED - rules.size) { null }
            // Add the saved rules that the current options don't already offer.
            val options = s.options + rules.filterNotNull().filter { t ->
                s.options.none { same(s.base, it, t) }
            }
            // Each saved value that is missing or unreadable falls back to the current state's
            // value rather than failing the restore.
            val engine = r.engineKind() ?: s.engine
            // The cube scope whose kinds match the saved cube rules.
            val cubeScope = rules.filterIsInstance<Tracked.Cube>().map { it.kind }.toSet()
                .let { kinds -> CubeScope.entries.firstOrNull { it.kinds.toSet() == kinds } }
                ?: s.cubeView
            val checker = r.checker?.let { Depth.of(it) } ?: s.checkerDepth
            val cube = r.cube?.let { Depth.of(it) } ?: s.cubeDepth
            val base = s.copy(options = options, tracked = saved, dims = dims, engine = engine,
                checkerDepth = checker, cubeDepth = cube, cubeView = cubeScope)
            // Versions are planned again from the merged state, and resultsFor matches the saved
            // results to these new versions.
            val (versions, axes) = DeepDive.plan(base.base, base.changes)
            val results = r.resultsFor(base.base, base.changes, versions)
            AppLog.i("Deep dive: opened from a set, ${versions.size} versions, " +
                "${results.count { it?.analysis != null }} analyzed")
            // primary is clamped to the dims range: with three dims, 5 becomes 2, and with no dims
            // it becomes 0. baseIndex falls to 0 when no version is the base, since indexOfFirst
            // gives -1.
            withLosses(base.copy(
                versions = versions,
                axes = axes,
                results = results,
                primary = r.primary.coerceIn(0, (dims.size - 1).coerceAtLeast(0)),
                baseIndex = (versions.indexOfFirst { it.isBase }).coerceAtLeast(0),
                saved = true))
        }.onFailure { AppLog.error("Deep dive: could not open the one kept with a set", it) }
            .getOrNull()

    /**
     * Two plays count as the same when applying each to the board gives equal positions, so
     * different move orders that reach one position match. Any other pair of rules must be equal.
     */
    private fun same(p: StudyPosition, a: Tracked, b: Tracked): Boolean =
        if (a is Tracked.Play && b is Tracked.Play)
            /**
             * A move that cannot be applied gives null instead of throwing.
             */
            runCatching { p.board.applyMove(0, a.move) }.getOrNull() ==
                runCatching { p.board.applyMove(0, b.move) }.getOrNull()
        else a == b

    /**
     * Set the engine and the checker and cube depths to analyse with.
     * Nothing happens if they are unchanged.
     */
    fun setAnalysis(engine: EngineKind, checker: Depth, cube: Depth) {
        val s = _state.value
        // Returning here means an unchanged choice never calls stop() or touches the results.
        if (s.engine == engine && s.checkerDepth == checker && s.cubeDepth == cube) return
        stop()
        viewModelScope.launch {
            // With the initial deep-dive setting on, analysed results are kept;
            // otherwise every version starts over.
            val initial = app.settings.settings.first().deepDiveInitial > 0
            // Kept results have their stage reset to 0, and unanalysed entries become null.
            // passDone restarts at 0 in both cases.
            _state.update {
                val kept = if (initial)
                    it.results.map { r -> r?.takeIf { x -> x.analysis != null }?.copy(stage = 0) }
                else List(it.versions.size) { null }
                withLosses(it.copy(results = kept, engine = engine,
                    checkerDepth = checker, cubeDepth = cube, passDone = 0))
            }
            // Continue analysing when there are results on screen.
            if (_state.value.hasResults) ensure()
        }
    }

    /*
     * Holds the deep-dive screen's state as one immutable DeepDiveState in a StateFlow, and every
     * public method swaps in a changed copy through update, so each change lands in one step.
     * Per-dimension edits go through updateDim, and edits to followed or tracked positions and to
     * results are passed through withLosses before they are stored. setTracked and reanalyzeVersion
     * write the new state first and only then call ensure, so ensure reads the updated state.
     * Dimension methods also move the edit cursor (editDim, editing) so it points at a slot that
     * exists.
     */

    /** Sets dimension [d]'s score range and whether money play is included. */
    fun setScoreRange(d: Int, from: Int, to: Int, money: Boolean) {
        updateDim(d) { scoreRangeOf(from, to, money, it) }
    }

    /** Sets which score kinds (pre-Crawford, Crawford, post-Crawford) dimension [d] covers. */
    fun setScoreKinds(d: Int, pre: Boolean, crawford: Boolean, post: Boolean) {
        updateDim(d) { scoreKindsOf(pre, crawford, post, it) }
    }

    /** Dismisses the shown message. */
    fun dismissMessage() {
        _state.update { it.copy(message = null) }
    }

    /** Sets the drill-down focus to row [k]. */
    fun setFocus(k: Int) {
        _state.update { it.copy(focus = k) }
    }

    fun setAbsolute(v: Boolean) = _state.update { it.copy(absolute = v) }

    // ---- Cube view ----

    /** Switches to cube view [v]: its decision kinds become the followed
     *  positions and fill the tracked columns in order, and the focus is
     *  reset. No-op for checker decisions. */
    fun setCubeView(v: DeepDive.CubeScope) {
        _state.update { s ->
            if (s.base.isChecker) return@update s
            val followed = v.kinds.map { DeepDive.Tracked.Cube(it) }
            // One entry per column; columns beyond the followed kinds stay empty.
            val tracked = List(DeepDive.MAX_TRACKED) { followed.getOrNull(it) }
            AppLog.i("Deep dive: cube view ${v.name}, ${if (s.base.doubled) "take" else "double"} decision, ${PositionIds.toXgid(s.base.setup)}")
            // The new followed and tracked lists and the reset focus go through withLosses in the
            // same update, so no one sees them half applied.
            withLosses(
                s.copy(
                    options = followed,
                    tracked = tracked,
                    focus = 0,
                    cubeView = v,
                )
            )
        }
    }

    /**
     * These only change display or analysis flags; unlike tracked changes, they leave progress and
     * results untouched.
     */
    fun setGridMode(m: GridMode) = _state.update { it.copy(gridMode = m) }
    fun setBestOnly(v: Boolean) = _state.update { it.copy(bestOnly = v) }
    fun setBeavers(v: Boolean) = _state.update { it.copy(beavers = v) }

    // ---- Tracked positions ----

    /** Sets column [k]'s tracked position (null = none). Any other column
     *  tracking the same position is cleared, the base column always keeps
     *  a position, and existing results are brought up to date. */
    fun setTracked(k: Int, t: DeepDive.Tracked?) {
        // Returns before update, so a request to clear column 0 leaves the state exactly as it
        // was.
        if (k == 0 && t == null) return // base column must track
        _state.update { s ->
            val next = s.tracked.toMutableList()
            if (t != null) {
                for (i in next.indices) {
                    // Positions are compared through same against the base, so one position never
                    // sits in two columns; column 0 can be cleared here too.
                    if (i != k && next[i] != null && same(s.base, next[i]!!, t)) next[i] = null
                }
            }
            next[k] = t
            // Column 0 is refilled when it has just been emptied; tracking the base column's own
            // position in column 2 clears column 0 and then puts t back in, so both columns hold
            // it.
            if (next[0] == null) next[0] = t ?: s.tracked[0]
            withLosses(s.copy(tracked = next, passDone = 0))
        }
        // Reads the value after the update, so ensure runs only when results already exist.
        if (_state.value.hasResults) ensure()
    }

    // ---- Dimension management ----

    /** Switches dimension [d] to mode [m]. */
    fun setMode(d: Int, m: DiveMode) {
        _state.update { s ->
            val dim = s.dims.getOrNull(d) ?: return@update s
            // The CHECKER mode keeps at most the first slot, and other modes keep every slot.
            val newSlots = if (m == DiveMode.CHECKER) dim.slots.take(1) else dim.slots
            // A free score-player pick gets the opposite default when the
            // other dimension is already SCORE.
            val other = s.dims.getOrNull(1 - d)
            // If D1 is SCORE for side 0 and D2 is switched to SCORE, D2 gets Player.other(0)
            // rather than its old side.
            val newPlayer = if (
                m == DiveMode.SCORE && other != null && other.mode == DiveMode.SCORE
            ) Player.other(other.scorePlayer) else dim.scorePlayer
            s.copy(
                dims = s.dims.toMutableList().also {
                    it[d] = dim.copy(
                        mode = m, slots = newSlots, scorePlayer = newPlayer,
                    )
                },
                editDim = d,
                editing = newSlots.lastIndex.coerceAtLeast(0),
            )
        }
    }

    /** Sets which scoreboard side score dimension [d] measures. */
    fun setScorePlayer(d: Int, p: Int) {
        updateDim(d) { scorePlayerOf(p, it) }
    }

    /** One-step "compare both scores" (match play): sets D1 to side 0 and
     *  D2 to side 1, regardless of what either dimension was before.
     *  Creates D2 if it doesn't exist yet. No-op in money play. */
    fun bothScores() = _state.update { s ->
        if (s.base.setup.matchLength == 0) return@update s
        val d1 = DimSetup(DiveMode.SCORE, scorePlayer = 0)
        val d2 = DimSetup(DiveMode.SCORE, scorePlayer = 1)
        // Both dimensions are rebuilt from scratch, dropping their old slots, and the edit cursor
        // and the primary axis go back to the first dimension.
        s.copy(
            dims = listOf(d1, d2),
            editDim = 0,
            editing = 0,
            primary = 0,
        )
    }

    /** Re-runs one analyzed version. No-op while a run is in progress. */
    fun reanalyzeVersion(i: Int) {
        val s = _state.value
        // Also guards an out-of-range index, so versions[i] below is safe to read.
        if (s.running || i !in s.versions.indices) return
        AppLog.i("Deep dive: analyze again version ${s.versions[i].label}, ${PositionIds.toXgid(s.versions[i].position.setup)}")
        _state.update { st ->
            val results = st.results.toMutableList()
            // A version with no result entry yet is not given one here.
            if (i < results.size) {
                results[i] = VersionResult()
            }
            withLosses(st.copy(results = results, passDone = 0))
        }
        ensure()
    }

    /** Adds a second dimension (D2) with a default mode: SCORE in match
     *  play unless D1 already is, else CUBE; falls back to CHECKERS if
     *  that's taken too. */
    fun addDim() = _state.update { s ->
        if (s.dims.size >= 2) return@update s
        // Assumes the first dimension always exists.
        val d1 = s.dims[0].mode
        // Match play with D1 as CUBE gives SCORE; money play with D1 as SCORE gives CUBE; money
        // play with D1 as CUBE gives CHECKERS.
        val default = when {
            d1 != DiveMode.SCORE && s.base.setup.matchLength > 0 -> DiveMode.SCORE
            d1 != DiveMode.CUBE -> DiveMode.CUBE
            else -> DiveMode.CHECKERS
        }
        s.copy(
            dims = s.dims + DimSetup(default),
            editDim = 1,
            editing = 0,
            primary = 0,
        )
    }

    /** Edits dimension [d], selecting its last slot. */
    fun selectDim(d: Int) = _state.update { s ->
        val dim = s.dims.getOrNull(d) ?: return@update s
        // Re-selecting the edited dimension keeps the slot the user is on instead of jumping to
        // the last one.
        if (s.editDim == d) return@update s // already being edited
        s.copy(
            editDim = d,
            editing = max(0, dim.slots.lastIndex),
        )
    }

    /** Removes the second dimension, keeping the first as the single
     *  dimension for the remaining versions. */
    fun removeDim() = _state.update { s ->
        s.copy(
            dims = s.dims.take(1),
            editDim = 0,
            editing = s.dims[0].slots.size.coerceAtMost(max(0, s.dims[0].slots.lastIndex)),
            primary = 0,
        )
    }

    /*
     * Holds the deep-dive setup as an immutable DeepDiveState in a StateFlow, and every public method
     * rewrites it through an atomic update on the latest snapshot. editDim and editing pick the
     * dimension and slot that taps and slot edits act on. tapPoint creates a slot, adds checkers to it
     * or removes it, and toggles its targets. used() limits how many checkers slots may claim on a
     * point, across all dimensions, to what the board holds there.
     */

    /**
     * Replaces dimension d with f applied to its setup. An index outside the list returns the
     * state unchanged.
     */
    private fun updateDim(d: Int, f: (DimSetup) -> DimSetup) = _state.update { st ->
        val setup = st.dims.getOrNull(d) ?: return@update st
        val ds = st.dims.toMutableList().also { it[d] = f(setup) }
        st.copy(dims = ds)
    }

    // Checkers on `from` that the player's slots already move, summed over all dimensions.
    // `except` lets the slot being edited ignore itself.
    private fun used(st: DeepDiveState, player: Int, from: Int, except: Pair<Int, Int>? = null): Int {
        var total = 0
        // Example: with 3 checkers on a point and slots in two dimensions moving 1 and 2 from it,
        // this returns 3. Passing one of those slots as except returns only the other slot's
        // count.
        st.dims.forEachIndexed { d, s ->
            s.slots.forEachIndexed { i, sl ->
                if (sl.player == player && sl.from == from && (d to i) != except) total += sl.count
            }
        }
        return total
    }

    // Tap on point `t` (player 0's frame) while editing a checker dimension. With no slot selected it
    // starts a slot from the tapped checker; on the slot's own point it adds a checker (dropping the
    // slot once none are left); on any other open point it toggles that point as a target.
    fun tapPoint(t: Int) {
        if (t !in 0..23) return
        _state.update { st ->
            val d = st.editDim
            // Only dimensions whose checkers flag is set take taps; any other dimension leaves the
            // state unchanged.
            val setup = st.dims.getOrNull(d)?.takeIf { it.checkers } ?: return@update st
            val b = st.board
            val slot = setup.slots.getOrNull(st.editing)
            if (slot == null) {
                // In CHECKER mode a dimension holds at most one slot, so a tap that would start a
                // second slot is dropped without a message.
                if (setup.mode == DiveMode.CHECKER && setup.slots.isNotEmpty()) return@update st
                val s = when {
                    b.count(0, t) > 0 -> DeepDive.Slot(0, t, listOf(t))
                    // Player 1's points are mirrored, so a tap on t=5 looks at player 1's point
                    // 18. Player 0 is checked first when both players have checkers there.
                    b.count(1, 23 - t) > 0 -> DeepDive.Slot(1, 23 - t, listOf(23 - t))
                    else -> return@update st.copy(message = "Tap a checker first: yours or your opponent's.")
                }
                if (used(st, s.player, s.from) >= b.count(s.player, s.from)) {
                    return@update st.copy(message = "Every checker on that point is already moving.")
                }
                val dims = st.dims.toMutableList().also { it[d] = setup.copy(slots = setup.slots + s) }
                // The new slot's index is the old slot count, so later taps edit the new slot.
                st.copy(dims = dims, editing = setup.slots.size)
            } else {
                val p = if (slot.player == 0) t else 23 - t
                if (p == slot.from) {
                    // max leaves out this slot's own count. Once the slot holds all remaining
                    // checkers, a further tap removes the slot. editing is then set to the new
                    // list size, which selects no slot.
                    val max = b.count(slot.player, slot.from) - used(st, slot.player, slot.from, d to st.editing)
                    if (slot.count >= max) {
                        val left = setup.slots.toMutableList().also { it.removeAt(st.editing) }
                        val setups = st.dims.toMutableList().also { it[d] = setup.copy(slots = left) }
                        st.copy(dims = setups, editing = left.size)
                    } else {
                        val setups = st.dims.toMutableList().also { it[d] = setup.copy(slots = setup.slots.toMutableList().also { l -> l[st.editing] = slot.copy(count = slot.count + 1) }) }
                        st.copy(dims = setups)
                    }
                } else if (b.count(Player.other(slot.player), 23 - p) > 0) {
                    st.copy(message = if (slot.player == 0) "Your opponent has checkers there." else "You have checkers there.")
                } else {
                    val targets = if (p in slot.targets) slot.targets - p else slot.targets + p
                    val setups = st.dims.toMutableList().also { it[d] = setup.copy(slots = setup.slots.toMutableList().also { l -> l[st.editing] = slot.copy(targets = targets) }) }
                    st.copy(dims = setups)
                }
            }
        }
    }

    /**
     * Applies f to the slot being edited. The state stays unchanged when no slot is selected.
     */
    private fun editSlot(f: (DeepDive.Slot) -> DeepDive.Slot) = _state.update { st ->
        val setup = st.dims.getOrNull(st.editDim) ?: return@update st
        val s = setup.slots.getOrNull(st.editing) ?: return@update st
        val setups = st.dims.toMutableList().also { it[st.editDim] = setup.copy(slots = setup.slots.toMutableList().also { l -> l[st.editing] = f(s) }) }
        st.copy(dims = setups)
    }

    fun allOpenPoints() = editSlot { allOpenPointsSlot(it) }

    fun clearPoints() = editSlot { clearPointsSlot(it) }

    fun setCount(d: Int, i: Int, n: Int) = _state.update { st ->
        val setup = st.dims.getOrNull(d) ?: return@update st
        val s = setup.slots.getOrNull(i) ?: return@update st
        // The lower bound stays at or below the upper bound. With 3 checkers and 1 used by other
        // slots, n=5 becomes 2 and n=0 becomes 1.
        val space = st.board.count(s.player, s.from) - used(st, s.player, s.from, d to i)
        val c = n.coerceIn(1, maxOf(1, space))
        val setups = st.dims.toMutableList().also { it[d] = setup.copy(slots = setup.slots.toMutableList().also { l -> l[i] = s.copy(count = c) }) }
        st.copy(dims = setups)
    }

    // Selects slot `i` of dimension `d` for editing; `i` equal to the slot count means a new slot.
    fun editSlotAt(d: Int, i: Int) = _state.update { st ->
        val n = st.dims.getOrNull(d)?.slots?.size ?: 0
        st.copy(editDim = d, editing = i.coerceIn(0, n))
    }

    /*
     * Keeps the deep-dive screen's state in one StateFlow and changes it only through copying updates.
     * Slot edits move the selection along with the data. start() splits a lone two-slot checker
     * dimension, stops if a run is already going or a problem is set, and plans versions with
     * DeepDive.plan. It then clears the per-version results and calls ensure(). needsWork and
     * stagesFor decide whether a version still has analysis to do and which shallower depths an
     * initial stage may use.
     */

    /** Removes slot i from dimension d. */
    fun removeSlot(d: Int, i: Int) {
        // An out-of-range d returns st unchanged, so the update does nothing. An out-of-range i
        // removes nothing but still moves the selection to dimension d's last slot, or to 0 when d
        // has no slots.
        _state.update { st ->
            val dim = st.dims.getOrNull(d) ?: return@update st
            val slots = dim.slots.filterIndexed { j, _ -> j != i }
            val dims = st.dims.toMutableList().also { it[d] = dim.copy(slots = slots) }
            st.copy(dims = dims, editDim = d, editing = if (slots.isEmpty()) 0 else slots.lastIndex)
        }
    }

    /** "Add" selects the empty trailing tile of that dimension. */
    fun addSlot(d: Int) {
        _state.update {
            // A missing dimension gives size 0, so the selection becomes slot 0 of d. Otherwise it
            // becomes the index one past the last slot.
            val size = it.dims.getOrNull(d)?.slots?.size ?: 0
            it.copy(editDim = d, editing = size)
        }
    }

    /** Plans the versions and starts the analysis. */
    fun start() {
        _state.update { s ->
            // A single checker dimension with two slots becomes one dimension per slot.
            val one = s.dims.singleOrNull()
            // For example, one checker dimension with slots A and B becomes two dimensions, [A]
            // and [B], each keeping the original's other fields.
            if (one != null && one.checkers && one.slots.size == 2)
                s.copy(
                    dims = one.slots.map { one.copy(slots = listOf(it)) },
                    editDim = 0, editing = 0, selected = 0,
                )
            else s
        }
        // This reads the state after the update, so the checks and the plan see the split
        // dimensions.
        val st = _state.value
        if (st.running) return
        st.problem?.let { p -> _state.update { it.copy(message = p) }; return }
        val (versions, axes) = DeepDive.plan(st.base, st.changes)
        if (versions.size < 2) {
            _state.update { it.copy(message = "That makes fewer than two versions to compare.") }
            return
        }
        AppLog.i(
            "Deep dive started: ${PositionIds.toXgid(st.base.setup)}, ${versions.size} versions, " +
                "changes ${st.dims.joinToString { setupLabel(it) }}, following " +
                "${st.tracked.filterNotNull().joinToString { st.trackedLabel(it) }}, " +
                "analysis ${st.engine ?: "default"} ${st.checkerDepth?.label().orEmpty()} / " +
                "${st.cubeDepth?.label(true).orEmpty()}")
        // When no version is the base, indexOfFirst gives -1, which is clamped to 0 so baseIndex
        // still points at a real version.
        val baseIdx = versions.indexOfFirst { it.isBase }.coerceAtLeast(0)
        // Every result is reset to null, so needsWork treats each version with a legal tracked
        // move as not analyzed yet.
        _state.update { withLosses(it.copy(
            versions = versions, axes = axes, results = List(versions.size) { null },
            baseIndex = baseIdx, selected = 0, passDone = 0,
        )) }
        ensure()
    }

    /** Which of the tracked moves are legal in this version. */
    private fun DeepDiveState.legalIn(i: Int): List<DeepDive.Tracked> =
        tracked.filterNotNull().filter { DeepDive.isLegal(versions[i].position, it) }

    /** Whether version i still needs analysis for the given mode. */
    private fun DeepDiveState.needsWork(i: Int, mode: Mode = Mode()): Boolean {
        // A failed result is never analyzed again.
        if (results.getOrNull(i)?.failed == true) return false
        val legal = legalIn(i)
        if (legal.isEmpty()) return false            // nothing to judge against
        val r = results.getOrNull(i); val a = r?.analysis
        if (r == null || a == null) return true      // not analyzed yet
        if (mode.compare) {
            // In compare mode, a version needs work only when some tracked play has no loss
            // computable from its checker analysis. Without checker analysis it needs none.
            val c = a.checker ?: return false
            return legal.any { it is DeepDive.Tracked.Play &&
                DeepDive.playLoss(c, versions[i].position.board, it.move) == null }
        }
        // A result whose stage is below mode.stages still needs another pass.
        if (r.stage < mode.stages) return true
        val depth = a.checker ?: return false
        // At most two tries for a play that hasn't been searched deeply.
        return legal.any { it is DeepDive.Tracked.Play && (r.tries[it] ?: 0) < VersionResult.MAX_TRIES &&
            !searchedDeeply(versions[i].position, depth, it.move) }
    }

    /** The checker and cube depths for an initial stage, or none when that stage
     * would not be shallower than the target depth.
     */
    private fun stagesFor(initial: Int, checker: Depth, cube: Depth, isChecker: Boolean):
        Pair<List<Depth>, List<Depth>> {
        // Initial 1 and 2 map to plain depths and 3 maps to a FAST-filtered 3-ply depth. Any other
        // value gives no stages.
        val cd = when (initial) {
            1 -> Depth(1); 2 -> Depth(2); 3 -> Depth(3, MoveFilter.FAST); else -> return emptyList<Depth>() to emptyList<Depth>()
        }
        val cap = if (isChecker) checker else cube
        // For example, a Depth(3, FAST) target with initial 3 has equal plies and a FAST cap, so
        // it gets no stage. A 2-ply target with initial 3 also gets none, because that stage would
        // be deeper.
        if (cd.plies > cap.plies || cd == cap ||
            cd.plies == cap.plies && cap.filter == MoveFilter.FAST) return emptyList<Depth>() to emptyList<Depth>()
        // The cube stage never goes deeper than the cube depth.
        val dc = if (cd.plies >= cube.plies) cube else cd
        return listOf(cd) to listOf(dc)
    }

    /*
     * Runs one coroutine loop that keeps choosing the version of the base position most in need of
     * analysis, analyses it and writes the result into one state flow. Settings are read once per run.
     * Each pass rebuilds the mode from the latest snapshot: compare, staged initial passes, or plain.
     * Each pass also refreshes a background work item that can stop the run. When no work is left,
     * best plays not yet followed may fill the free tracked slots and restart the run through ensure.
     */

  /** Starts working through the versions unless a run is already active. */
  private fun ensure() {
    if (job?.isActive == true) return
    _state.update { it.copy(running = true) }
    job = viewModelScope.launch {
      // Read once per run, so settings changed mid-run only apply after the next ensure.
      val s = app.settings.settings.first()
      // Limits the follow after the initial pass to once per run.
      var followed = false
      while (true) {
        // Follows the best moves on its own, once the initial pass has analysed everything.
        if (s.deepDiveAutoBest && s.deepDiveInitial > 0 && !followed) {
          // Fires once every version has a result with an analysis and at least one result is
          // still below the final stage, Int.MAX_VALUE.
          val first = _state.value
          if (first.versions.isNotEmpty() && first.results.size == first.versions.size &&
            first.results.all { it?.analysis != null } &&
            first.results.any { (it?.stage ?: Int.MAX_VALUE) < Int.MAX_VALUE }
          ) {
            followed = true
            val best = first.missingBest()
            // Free slots are the null tracked entries; zip pairs them with best plays in order, so
            // 3 best plays and 2 slots follow only the first 2.
            val slots = first.tracked.indices.filter { first.tracked[it] == null }
            if (best.isNotEmpty() && slots.isNotEmpty()) {
              AppLog.i("Deep dive: after the initial pass, following " +
                best.take(slots.size).joinToString { first.playText(it.first) })
              _state.update { st ->
                val on = st.tracked.toMutableList()
                slots.zip(best).forEach { (k, b) -> on[k] = DeepDive.Tracked.Play(b.first) }
                withLosses(st.copy(tracked = on))
              }
            }
          }
        }
        val snap = _state.value
        // Overrides held in the state win over settings; chosen is true for a match (matchLength >
        // 0) and picks the match depths.
        val engine = snap.engine ?: s.analysisEngine
        val chosen = snap.base.setup.matchLength > 0
        val checkerDepth = snap.checkerDepth ?: s.checkerDepth(chosen)
        val cubeDepth = snap.cubeDepth ?: s.cubeDepth(chosen)
        // Compare applies only to checker positions; otherwise a positive deepDiveInitial splits
        // work into stages, and stages is the count of checker stages.
        val mode = when {
          s.deepDiveCompare && snap.base.isChecker -> Mode(compare = true)
          s.deepDiveInitial > 0 -> {
            val (checker, cube) = stagesFor(s.deepDiveInitial, checkerDepth, cubeDepth, snap.base.isChecker)
            Mode(stages = checker.size, checker = checker, cube = cube)
          }
          else -> Mode()
        }
        // A candidate with no analysis gets stage -1 for ordering; when needsWork accepts no
        // version, break ends the loop.
        val version = VersionResult.order(
          snap.versions.indices.filter { snap.needsWork(it, mode) },
          { i -> snap.results.getOrNull(i)?.takeIf { it.analysis != null }?.stage ?: -1 },
          snap::gapOf,
        ).firstOrNull() ?: break
        if (snap.results.getOrNull(version)?.analysis != null)
          AppLog.i("Deep dive: next ${snap.versions[version].label}, closeness " +
            (snap.gapOf(version)?.let { "%.3f".format(Locale.US, it) } ?: "none") +
            (if (snap.base.isChecker) "" else " (${snap.cubeView.name})"))
        val v = snap.versions[version]
        val played = snap.legalIn(version)
        val todo = snap.versions.indices.count { snap.needsWork(it, mode) }
        val prior = snap.results.getOrNull(version)
        // The prior stage is passed only when the prior result holds an analysis, so a failed
        // result starts over.
        val stage = VersionResult.nextStage(prior?.analysis?.let { prior.stage }, mode.stages, mode.compare)
        // Shown as the checker phase and an expected version count.
        val phase = if (stage >= mode.stages) null else mode.checker[stage].label()
        val expected = if (phase == null) todo else snap.versions.indices.count { i ->
          snap.needsWork(i, mode) &&
            (snap.results.getOrNull(i)?.analysis == null || snap.results[i]!!.stage < stage)
        }
        _state.update {
          // passDone restarts at 0 whenever the phase label changes.
          it.copy(passLabel = phase, passDone = if (it.passLabel != phase) 0 else it.passDone,
            passLeft = expected)
        }
        // Listed as background work, from where it can be stopped.
        app.work.put(WorkItem("deepdive", WorkKind.DEEP_DIVE, "Deep dive",
          todo, maxOf(todo, snap.versions.size)) {
          AppLog.i("Deep dive stopped from Data and help")
          stop()
        })
        val result = try {
          val keep = played.filterIsInstance<DeepDive.Tracked.Play>().map { it.move }
          val analysis = withContext(EngineLabel("Deep dive: version ${v.label}", true)) {
            analyse(mode, v, keep, s, stage.takeIf { stage < mode.stages }, prior, checkerDepth, cubeDepth, engine)
          }
          // Tries grow only on a final, non-compare run, by one per played entry; a play finished
          // twice reaches 2.
          val finished = stage == Int.MAX_VALUE && !mode.compare
          val tries = (prior?.tries ?: emptyMap()).toMutableMap()
          if (finished) for (m in played) tries[m] = (tries[m] ?: 0) + 1
          // Logs the followed plays still not searched deeply after the final stage.
          if (finished) analysis.checker?.also { resp ->
            val shallow = played.filterIsInstance<DeepDive.Tracked.Play>()
              .filter { !searchedDeeply(v.position, resp, it.move) }
            if (shallow.isNotEmpty()) AppLog.i("Deep dive: version ${v.label} still shallow after ${tries[shallow[0]]} tries: " +
              shallow.joinToString { MoveNotation.format(v.position.board, 0, it.move) } +
              " (${PositionIds.toXgid(v.position.setup)}, ${analysis.label})")
          }
          VersionResult(analysis, tries, stage = stage)
        } catch (e: Exception) { if (e is CancellationException) throw e
          AppLog.error("Deep dive: version ${v.label} failed", e)
          VersionResult(failed = true) }
        _state.update {
          val list = it.results.toMutableList()
          // The list may have changed during the suspended analysis, so an index past its end is
          // not written.
          if (version < list.size) list[version] = result
          withLosses(it.copy(results = list, passDone = it.passDone + 1))
        }
      }
      // Done: clear the pass label.
      _state.update { it.copy(passLabel = null) }
      app.work.remove("deepdive"); AppLog.i("Deep dive: ${_state.value.versions.size} versions done")
      // Read again here, so the final follow uses the current setting, not the one from the start
      // of the run.
      if (app.settings.settings.first().deepDiveAutoBest) {
        val best = _state.value.missingBest()
        val slots = _state.value.tracked.indices.filter { _state.value.tracked[it] == null }
        if (best.isNotEmpty() && slots.isNotEmpty()) {
          AppLog.i("Deep dive: following the best plays not followed: " +
            best.take(slots.size).joinToString { "${_state.value.playText(it.first)} (${it.second})" })
          _state.update { st ->
            val on = st.tracked.toMutableList()
            slots.zip(best).forEach { (v, b) -> on[v] = DeepDive.Tracked.Play(b.first) }
            withLosses(st.copy(tracked = on, passDone = 0))
          }
          // Starts a new run for the newly followed plays.
          _state.update { it.copy(running = false) }
          // The job being cleared is this still-active coroutine; without clearing it, ensure
          // would see it active and return.
          job = null
          ensure()
          // Returns so this old run does not set running to false after the new run has started.
          return@launch
        }
      }
      // Done: no longer running.
      _state.update { it.copy(running = false) }
    }
  }

    /*
     * Picks and runs one engine analysis for a deep-dive version. Every branch calls the app engine
     * with the same engine kind.
     */
    /**
     * The order of checks matters: compare mode wins even when stageIdx is set, and its comparison
     * is bounded by the compare max and cut settings.
     */
    private suspend fun analyse(mode: Mode, version: DeepDive.Version, keep: List<Move>, settings: Settings, stageIdx: Int?, had: VersionResult?, checkerDepth: Depth, cubeDepth: Depth, engineKind: EngineKind): PositionAnalysis = if (mode.compare) app.engine.run(engineKind, null, comparePlays(version.position, engineKind, keep, settings.deepDiveCompareMax, settings.deepDiveCompareCut)) else if (stageIdx != null) {
        // stageIdx indexes mode.checker and mode.cube together. Otherwise, a prior result with
        // checker data at stage Int.MAX_VALUE is deepened; anything else gets a fresh analysis at
        // checkerDepth and cubeDepth.
        app.engine.run(engineKind, null, positionAnalysis(version.position, engineKind, mode.checker[stageIdx], mode.cube[stageIdx], keep))
    } else if (had?.analysis?.checker != null && had.stage == Int.MAX_VALUE) app.engine.run(engineKind, null, deepenPlays(version.position, had.analysis, checkerDepth, cubeDepth, keep)) else app.engine.run(engineKind, null, positionAnalysis(version.position, engineKind, checkerDepth, cubeDepth, keep))

    /*
     * Holds the deep-dive screen's DeepDiveState in a StateFlow and exposes it read-only as state.
     * withLosses turns versions, tracked entries and per-version results into a grid of Loss values.
     * deepen drops tries from a result and then calls ensure. stop cancels the job and removes the
     * "deepdive" work entry. reset calls stop and then empties the lists, while select and tapRow move
     * a clamped selection and open or toggle the details.
     */

    /** Rebuilds the loss grid: one row per version, one entry per tracked decision. */
    private fun withLosses(st: DeepDiveState): DeepDiveState {
        // Rows follow versions; results may be shorter, so getOrNull yields null and the entry
        // falls through to Pending.
        val losses = st.versions.indices.map { i ->
            val v = st.versions[i]
            val r = st.results.getOrNull(i)
            st.tracked.map { t ->
                when {
                    // An empty tracked slot is always Pending, whatever the results hold.
                    t == null -> Loss.Pending
                    // Legality is checked before any analysis, so an illegal entry shows as
                    // Illegal even when no result exists yet.
                    !DeepDive.isLegal(v.position, t) -> Loss.Illegal
                    r?.analysis != null -> when {
                        t is DeepDive.Tracked.Play -> r.analysis.checker
                            ?.let { DeepDive.playLoss(it, v.position.board, t.move)?.let { l -> Loss.Value(l) } }
                            ?: Loss.Pending
                        // Used only in the TAKE cube view for a TAKE or PASS entry at a position
                        // not already doubled; an unavailable cube gives Illegal, otherwise the
                        // loss comes from takeError.
                        t is DeepDive.Tracked.Cube && st.cubeView == DeepDive.CubeScope.TAKE && !v.position.doubled
                            && (t.kind == DecisionKind.TAKE || t.kind == DecisionKind.PASS) ->
                            r.analysis.cube?.let { cube ->
                                if (!cube.cubeAvailable) Loss.Illegal
                                else Loss.Value(DecisionMath.takeError(cube, t.kind, v.position.beavers))
                            } ?: Loss.Pending
                        // Other cube entries use cubeLoss, and a null loss there is shown as
                        // Illegal, not Pending.
                        t is DeepDive.Tracked.Cube -> r.analysis.cube
                            ?.let { cube ->
                                DeepDive.cubeLoss(cube, t.kind, v.position.beavers, v.position.doubled)
                                    ?.let { l -> Loss.Value(l) } ?: Loss.Illegal
                            } ?: Loss.Pending
                        else -> Loss.Pending
                    }
                    // Reached only when there is no analysis, so a failed result without analysis
                    // reads as Illegal.
                    r?.failed == true -> Loss.Illegal
                    else -> Loss.Pending
                }
            }
        }
        return st.copy(losses = losses)
    }

    /**
     *  Search depth of the candidate matching tracked play [k] at version [i],
     *  or null when the play isn't tracked, has no analysis yet, or was searched deeply.
     */
    fun shallowDepth(i: Int, k: Int): Int? {
        val st = _state.value
        val play = st.tracked.getOrNull(k) as? DeepDive.Tracked.Play ?: return null
        val an = st.results.getOrNull(i)?.analysis ?: return null
        val c = an.checker ?: return null
        val p = st.versions[i].position
        if (searchedDeeply(p, c, play.move)) return null
        // Candidates are matched by the board they produce rather than by move equality; any move
        // whose applyMove throws is treated as no match.
        val dest = kotlin.runCatching { p.board.applyMove(0, play.move) }.getOrNull() ?: return null
        return c.candidates
            .firstOrNull { kotlin.runCatching { p.board.applyMove(0, it.move) }.getOrNull() == dest }
            ?.plies
    }

    /** Forgets the tries of tracked entry [k] at version [i] so that it gets analysed again. */
    fun deepen(i: Int, k: Int) {
        val t = _state.value.tracked.getOrNull(k) ?: return
        _state.update { s ->
            val r = s.results.toMutableList()
            // If no result exists at i, nothing is removed, but passDone is still reset to 0.
            r.getOrNull(i)?.let { r[i] = it.copy(tries = it.tries - t) }
            s.copy(results = r, passDone = 0)
        }
        ensure()
    }

    fun stop() {
        job?.cancel()
        job = null
        app.work.remove("deepdive")
        _state.update {
            it.copy(running = false)
        }
    }

    fun reset() {
        // The job is cancelled and running cleared before the lists are emptied; the tracked
        // entries, cubeView and detailsOpen keep their values.
        stop()
        _state.update {
            it.copy(
                versions = emptyList(),
                results = emptyList(), losses = emptyList(),
                selected = 0,
            )
        }
    }

    fun select(i: Int) {
        _state.update {
            // Clamping to max(0, lastIndex) handles an empty list, where lastIndex is -1. With 3
            // versions, select(7) gives 2; with none it gives 0.
            val clamped = i.coerceIn(0, max(0, it.versions.lastIndex))
            it.copy(
                selected = clamped,
                detailsOpen = true,
            )
        }
    }

    fun tapRow(i: Int) {
        _state.update {
            // The unclamped i is compared, so tapping the selected row only toggles detailsOpen
            // and leaves selected unchanged.
            if (i == it.selected) {
                it.copy(detailsOpen = !it.detailsOpen)
            } else {
                it.copy(
                    selected = i.coerceIn(0, max(0, it.versions.lastIndex)),
                    detailsOpen = true,
                )
            }
        }
    }

    /*
     * Holds the deep-dive screen's state in one StateFlow and offers actions that read or update it:
     * choosing a version on the grid, swapping axes, sending a position to the analysis screen as an
     * XGID through the app's pendingAnalyze, and saving a subset of versions in a coroutine. Changes
     * go through update, so each is applied to a single consistent snapshot. Small copy helpers
     * rebuild DimSetup and Slot values instead of mutating them. When the ViewModel is cleared, the
     * "deepdive" work entry is removed and job is cancelled.
     */

    private fun scoreRangeOf(from: Int, to: Int, money: Boolean, setup: DimSetup) =
        setup.copy(from = from, to = to, money = money)

    private fun scoreKindsOf(pre: Boolean, crawford: Boolean, post: Boolean, setup: DimSetup) =
        setup.copy(pre = pre, crawford = crawford, post = post)

    private fun scorePlayerOf(player: Int, setup: DimSetup) = setup.copy(scorePlayer = player)

    /**
     * Sets the slot's targets to every open point for its player on the current board.
     */
    private fun allOpenPointsSlot(s: DeepDive.Slot) =
        s.copy(targets = DeepDive.openPoints(_state.value.board, s.player))

    /**
     * Leaves the slot's own from point as its only target.
     */
    private fun clearPointsSlot(s: DeepDive.Slot) = s.copy(targets = listOf(s.from))

    // ----- grid / selection -----

    /** On slice [j] of the secondary axis, select the version whose primary coordinate
     * is nearest that of the selected version. */
    fun selectSlice(j: Int) = _state.update { st ->
        val sec = st.secondary ?: return@update st
        // If nothing valid is selected, the focus is 0.
        val focus = st.versions.getOrNull(st.selected)?.coords?.get(st.primary) ?: 0
        // Example: two versions lie on slice j with primary coordinates 1 and 4, and the focus is
        // 3. Their distances are 2 and 1, so the one at 4 wins. On a tie, minByOrNull keeps the
        // earlier index.
        val target = st.versions.indices.filter { st.versions[it].coords[sec] == j }
            .minByOrNull { abs(st.versions[it].coords[st.primary] - focus) }
        // If no version lies on slice j, the state is left unchanged.
        target?.let { st.copy(selected = it) } ?: st
    }

    /** Swap which axis is primary; needs at least two dims. */
    fun swapAxes() = _state.update { st ->
        if (st.dims.size < 2) st else st.copy(primary = 1 - st.primary)
    }

    // ----- board editing -----

    /** Open the [i] version's position in the analysis screen. */
    fun openInAnalysis(i: Int) {
        val key = _state.value.versions.getOrNull(i)?.position ?: return
        // The key's doubled flag is folded into the setup so the XGID carries the cube state.
        app.pendingAnalyze.value = PositionIds.toXgid(key.setup.copy(doubled = key.doubled))
    }

    /** Open the selected version's position, or the base position, in the analysis screen. */
    fun editPosition() {
        val st = _state.value
        // With no valid selection, the setup's base position is used.
        val key = st.versions.getOrNull(st.selected)?.position ?: st.base
        val xgid = PositionIds.toXgid(key.setup.copy(doubled = key.doubled))
        // The log names a version label only when results exist.
        AppLog.i("Deep dive: edit position " +
                "(${if (st.hasResults) "version ${st.versions[st.selected].label}" else "the setup's"}), $xgid")
        app.pendingAnalyze.value = xgid
    }

    // ----- save -----

    /** Which versions [save] takes. */
    enum class Which { ALL, NOT_BEST, SHOWN }

    /** Save the versions that [which] picks under [name]. */
    fun save(name: String, which: Which, done: () -> Unit) {
        val st = _state.value
        // Example: with versions 0..3, the first best at 0 and 2 selected, NOT_BEST gives 1, 2, 3
        // and SHOWN gives 2.
        val picks = st.versions.indices.filter { i ->
            when (which) {
                Which.ALL -> true
                Which.NOT_BEST -> !st.firstBest(i)
                Which.SHOWN -> i == st.selected
            }
        }
        // Nothing is launched and done is not called; the user only sees the message.
        if (picks.isEmpty()) {
            _state.update { it.copy(message = "No versions to save.") }
            return
        }
        // The snapshot st is passed along, so picks index the same versions that were filtered.
        viewModelScope.launch {
            saveVersions(picks, name, st, done) }
    }

    /*
     * Saves the picked deep-dive versions as a new position set, stores the dive's setup under the set
     * id, attaches each version's analysis to its card, then posts a saved status and calls done.
     */
    /** Save the chosen versions as a named position set (with each one's analysis attached). */
    private suspend fun saveVersions(picked: List<Int>, name: String, st: DeepDiveState, done: () -> Unit) {
        // Items keep the order of picked, so index k below matches the k-th card.
        val items = picked.map { PositionSeries.Item(st.versions[it].position, true) }
        val setId = app.sets.create(name, items, false, "", "", 0)
        DiveSave.write(setId, DiveSave.of(st))
        val ids = app.sets.positionIds(setId)
        picked.forEachIndexed { k, vIdx ->                           // attach the analysis to each card
            val an = st.results.getOrNull(vIdx)?.analysis ?: return@forEachIndexed
            val pid = ids.getOrNull(k) ?: return@forEachIndexed
            app.sets.setAnalysis(PositionSetsRepository.cardId(pid), an)
        }
        AppLog.i("Deep dive: saved ${picked.size} versions as set $setId")
        _state.update { it.copy(
            message = "Saved ${picked.size} positions: Match Library → Sets.", saved = true,
        ) }
        done()
    }

    // ----- lifecycle -----

    override fun onCleared() {
        app.work.remove("deepdive")
        job?.cancel()
    }

    /**
     * The defaults mean no comparison, zero stages and no checker or cube depths.
     */
    private data class Mode(
        val compare: Boolean = false,
        val stages: Int = 0,
        val checker: List<Depth> = emptyList(),
        val cube: List<Depth> = emptyList(),
    )

    companion object {

        /**
         * Example: a SCORE dim with scorePlayer 1, range 3-5 and money false gives
         * "SCORE(1,3-5,money false)". Slots are appended as player:fromxcount->targets only when
         * checkers is set.
         */
        private fun setupLabel(d: DimSetup) = buildString {
            append(d.mode.name)
            if (d.mode == DiveMode.SCORE)
                append("(${d.scorePlayer},${d.from}-${d.to},money ${d.money})")
            if (d.checkers) append(d.slots.joinToString(prefix = "(", postfix = ")") { s ->
                "${s.player}:${s.from}x${s.count}->${s.targets}" })
        }

        /** A tracked move's text as this state shows it. */
        private fun DeepDiveState.trackedLabel(t: DeepDive.Tracked): String = text(t)
    }
}
