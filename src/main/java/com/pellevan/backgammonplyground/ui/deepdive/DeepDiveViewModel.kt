/*
 * Holds one deep dive's state as a StateFlow. initial() builds the state from the request during
 * construction, or rebuilds a saved investigation. The init coroutines then fill in engine and
 * depths the request left null, and keep engine and deepDiveClose following the settings. Every
 * change goes through _state.update, so the coroutines and readers see one shared state value.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DeepDive
import com.pellevan.backgammonplyground.core.MoveGenerator
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeepDiveViewModel(
    val app: PlyGroundApp,
    private val request: DeepDiveRequest,
) : ViewModel() {

    /**
     * Declared before the init block so the coroutines there find it set; initial() reads only
     * request, which is already assigned at this point.
     */
    private val _state = MutableStateFlow(initial())
    val state: StateFlow<DeepDiveState> = _state.asStateFlow()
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
                    deepDiveClose = s.deepDiveClose,
                )
            }
        }
        // Follow later changes to the settings while the deep dive is open.
        viewModelScope.launch {
            // distinctUntilChanged keeps changes to other settings from rewriting the state; each
            // emission replaces the engine, even one given by the request.
            app.settings.settings
                .map { s -> s.analysisEngine to s.deepDiveClose }
                .distinctUntilChanged()
                .collect { (engine, close) ->
                    _state.update { st ->
                        st.copy(
                            engine = engine,
                            deepDiveClose = close,
                        )
                    }
                }
        }
    }

    private fun initial(): DeepDiveState {
        val p = request.base
        // In the distinctBy below, every move whose applyMove throws gets the key null, so only
        // the first such move stays.
        val options = if (p.isChecker()) {
            val d = p.dice!!
            // An empty candidate list falls back to every legal move for side 0 with the two dice
            // values.
            val det = request.candidates.ifEmpty { MoveGenerator.legalMoves(p.board, 0, d.d1, d.d2) }
            // The move actually played leads the list, then the candidates; plays that
            // reach the same board are kept once.
            (listOf(request.tracked).let { listOfNotNull((request.tracked as? DeepDive.Tracked.Play)?.move) } + det)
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
        val wanted = if (!p.isChecker()) options else (listOf(request.tracked) + request.preset).map { t -> options.firstOrNull { same(p, it, t) } ?: t }
        // Up to four tracked entries, without duplicates.
        val top = wanted.fold(emptyList<DeepDive.Tracked>()) { acc, t -> if (acc.any { same(p, it, t) }) acc else acc + t }.take(4)
        // Tracked entries missing from the options are appended to them.
        val offered = options + top.filter { t -> options.none { same(p, it, t) } }
        // horizonSet always has four slots, with nulls padding after the tracked entries; an
        // undoubled cube position tracks its three options and leaves one null.
        val tracked = top + List(4 - top.size) { null }
        // Open on the mode implied by the position.
        val startMode = when {
            !p.isChecker() -> DiveMode.CUBE
            else -> DiveMode.CHECKERS
        }
        // TAKE scope is chosen only for a doubled cube decision; checker positions and undoubled
        // cube positions use ALL.
        val scope = if (p.isChecker() || !p.doubled) DeepDive.CubeScope.ALL else DeepDive.CubeScope.TAKE
        val fresh = DeepDiveState(
            base = p, analysis = request.analysis,
            options = offered, horizonSet = tracked,
            slots = listOf(DimSetup(startMode)),
            cubeScope = scope,
            engine = request.engine, checkerDepth = request.checker, cubeDepth = request.cube,
        )
        // Rebuild a saved investigation when one is given.
        request.restore?.let { r -> restored(fresh, r)?.let { return it } }
        // Reached when there is nothing to restore or restored() yields null.
        return fresh
    }

}
