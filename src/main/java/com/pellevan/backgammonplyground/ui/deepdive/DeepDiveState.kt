/*
 * Holds the immutable screen state of a deep dive: a base position, the dimensions being varied,
 * the generated versions with their analysis results and per-entry losses, and the display
 * settings. Lookups take a version index i and often a tracked-entry index k, and return null or
 * false when an index is out of range or analysis has not arrived yet, so partially filled runs
 * can still be drawn. Checker plays are matched by the board reached after applying them for
 * player 0, so different encodings of the same play count as one. Cube figures are delegated to
 * DeepDive helpers, using the current cube view and beaver option.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import androidx.compose.ui.graphics.Color
import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DeepDive
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.MoveNotation
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.data.GridFill
import com.pellevan.backgammonplyground.ui.components.bestCubeLabel
import com.pellevan.backgammonplyground.ui.components.describeAction

/**
 * versions, results and losses are read with the same version index i; losses[i] is then indexed
 * by tracked slot k, and axes by dimension.
 */
data class DeepDiveState(
    val base: StudyPosition,
    val baseAnalysis: PositionAnalysis? = null,
    val options: List<DeepDive.Tracked>,
    val tracked: List<DeepDive.Tracked?>,
    val dims: List<DimSetup>,
    val editDim: Int = 0,
    val editing: Int = 0,
    val versions: List<DeepDive.Version> = emptyList(),
    val axes: List<List<String>> = emptyList(),
    val results: List<VersionResult?> = emptyList(),
    val losses: List<List<Loss>> = emptyList(),
    val running: Boolean = false,
    val selected: Int = 0,
    /** The version that is the base position itself. */
    val baseIndex: Int = 0,
    val detailsOpen: Boolean = true,
    val primary: Int = 0,
    val engine: EngineKind? = null,
    val checkerDepth: Depth? = null,
    val cubeDepth: Depth? = null,
    val saved: Boolean = false,
    val message: String? = null,
    val passDone: Int = 0,
    val passLeft: Int = 0,
    val passLabel: String? = null,
    val focus: Int = 0,
    val absolute: Boolean = false,
    val gridMode: GridMode = GridMode.COLOUR,
    val bestOnly: Boolean = false,
    val beavers: Boolean = false,
    val cubeView: DeepDive.CubeScope = DeepDive.CubeScope.ALL,
    val closeWithin: Float = 0.02f,
    val gridFill: GridFill = GridFill.SOLID,
    val colours: DiveColours = DiveColours.STANDARD,
) {
    /**
     * An out-of-range focus falls back to slot 0, so tracked must not be empty when focusText is
     * read; an empty slot reads as no text.
     */
    val focusSlot: Int get() = focus.takeIf { it in tracked.indices } ?: 0
    val focusText: String get() = tracked[focusSlot]?.let { text(it) }.orEmpty()

    /**
     * True only when the focused slot's loss for version i is a Loss.Value marked best; a missing
     * row, a missing entry or another Loss kind gives false.
     */
    fun focusBest(i: Int): Boolean = losses.getOrNull(i)?.getOrElse(focusSlot) { null }.let {
        (it as? Loss.Value)?.best ?: false
    }

    /**
     * Needs both the version's cube analysis and its position; the cubeLeadOf and cubeNeighbourOf
     * functions below follow the same null rules and pass the same view and beaver flags.
     */
    fun cubeBestOf(i: Int): DeepDive.CubeBest? {
        val cd = results.getOrNull(i)?.analysis?.cube ?: return null
        val pos = versions.getOrNull(i)?.position ?: return null
        return DeepDive.cubeVerdict(cd, cubeView, beaversIn(pos), pos.doubled)
    }

    fun cubeLeadOf(i: Int): Float? {
        val cd = results.getOrNull(i)?.analysis?.cube ?: return null
        val pos = versions.getOrNull(i)?.position ?: return null
        return DeepDive.cubeLead(cd, cubeView, beaversIn(pos), pos.doubled)
    }

    fun cubeNeighbourOf(i: Int): DeepDive.CubeBest? {
        val cd = results.getOrNull(i)?.analysis?.cube ?: return null
        val pos = versions.getOrNull(i)?.position ?: return null
        return DeepDive.cubeNeighbour(cd, cubeView, beaversIn(pos), pos.doubled)
    }

    /**
     * Beaver verdicts are dropped from the columns unless the beaver option is on.
     */
    val cubeColumns: List<DeepDive.CubeBest> get() =
        cubeView.verdicts.filter { beavers || (it != DeepDive.CubeBest.DOUBLE_BEAVER && it != DeepDive.CubeBest.BEAVER) }

    val fullCube: Boolean get() = !base.isChecker && cubeView == DeepDive.CubeScope.ALL

    /**
     * Unlike the other cube lookups, this one does not pass cubeView.
     */
    fun cubeVerdictsOf(i: Int): Pair<DeepDive.CubeBest, DeepDive.CubeBest>? {
        val cd = results.getOrNull(i)?.analysis?.cube ?: return null
        val pos = versions.getOrNull(i)?.position ?: return null
        return DeepDive.cubeVerdicts(cd, beaversIn(pos), pos.doubled)
    }

    /**
     * Beavers count only when the position's matchLength is 0 and the option is on.
     */
    private fun beaversIn(pos: StudyPosition) =
        pos.setup.matchLength == 0 && beavers

    fun gapOf(i: Int): Float? = if (base.isChecker) leadOf(i) else cubeLeadOf(i)

    fun leadOf(i: Int): Float? { // How far the top candidate leads the second.
        val c = results.getOrNull(i)?.analysis?.checker?.candidates ?: return null
        // With fewer than two candidates there is no lead; for equities 0.12 and 0.05 the lead is
        // 0.07.
        if (c.size < 2) return null
        return c[0].equity - c[1].equity
    }

    /**
     * Counts candidates with the same plies as the top one that are within closeWithin of it, the
     * top one included. For example, with a top of 0.30 at 2 plies and closeWithin 0.02: 0.29 at 2
     * plies counts, 0.27 does not (0.03 behind), and 0.295 at 1 ply does not, giving 2.
     */
    fun closeOf(i: Int): Int? {
        val c = results.getOrNull(i)?.analysis?.checker?.candidates ?: return null
        if (c.isEmpty()) return null
        val plies = c[0].plies
        return c.count { it.plies == plies && c[0].equity - it.equity <= closeWithin }
    }

    val board: Board get() = base.board
    val changes: List<DeepDive.Change> get() = dims.map { it.change }
    /**
     * The first per-dimension problem wins; otherwise two dimensions clash when the first is not a
     * checkers dimension and both use the same mode. Two SCORE dimensions are allowed only if they
     * set different players.
     */
    val problem: String? get() = dims.firstNotNullOfOrNull { DeepDive.problem(base, it.change) }
        ?: if (dims.size == 2 && !dims[0].checkers && dims[0].mode == dims[1].mode &&
            (dims[0].mode != DiveMode.SCORE || dims[0].scorePlayer == dims[1].scorePlayer)) {
            "Pick two different things to change (both scores: one each)."
        } else null
    /**
     * Nothing is planned while a problem is reported.
     */
    val planned: Int get() = if (problem != null) 0 else DeepDive.planned(base, changes)
    val hasResults: Boolean get() = versions.isNotEmpty()

    /**
     * A result that has analysis is partial while its stage is below Int.MAX_VALUE. At the final
     * stage it is still partial if the top candidate's plies are at least 100. A missing result or
     * missing analysis gives false.
     */
    fun versionPartial(i: Int): Boolean {
        val r = results.getOrNull(i) ?: return false
        val a = r.analysis ?: return false
        if (r.stage < Int.MAX_VALUE) return true    // not yet at the final stage
        val top = a.checker?.candidates?.firstOrNull() ?: return false
        return top.plies >= 100
    }

    fun partial(i: Int, k: Int): Boolean = versionPartial(i) || shallow(i, k)

    /**
     * The lead is also partial when the top two candidates were evaluated at different plies,
     * since leadOf subtracts their equities.
     */
    fun leadPartial(i: Int): Boolean {
        if (versionPartial(i)) return true
        val c = results.getOrNull(i)?.analysis?.checker?.candidates ?: return false
        return c.size >= 2 && c[0].plies != c[1].plies
    }

    /**
     * Applies only to tracked plays: it finds the play among the version's candidates by resulting
     * board and reports whether it was evaluated at different plies than the top candidate. A move
     * that cannot be applied, or is not listed, gives false.
     */
    fun shallow(i: Int, k: Int): Boolean {
        val p = tracked.getOrNull(k) as? DeepDive.Tracked.Play ?: return false
        val c = results.getOrNull(i)?.analysis?.checker ?: return false
        val pos = versions.getOrNull(i)?.position ?: return false
        val after = runCatching { pos.board.applyMove(0, p.move) }.getOrNull() ?: return false
        val entry = c.candidates?.firstOrNull {
            runCatching { pos.board.applyMove(0, it.move) }.getOrNull() == after
        } ?: return false
        return entry.plies != c.candidates?.get(0)?.plies
    }

    /**
     * Cube losses here use the base position's own beavers flag, not the state's beaver option.
     */
    fun baseLoss(t: DeepDive.Tracked): Float? {
        val ba = baseAnalysis ?: return null
        return when (t) {
            is DeepDive.Tracked.Play -> ba.checker?.let { DeepDive.playLoss(it, base.board, t.move) }
            is DeepDive.Tracked.Cube -> ba.cube?.let { DeepDive.cubeLoss(it, t.kind, base.beavers, base.doubled) }
        }
    }

    /**
     * Best plays of the versions that no tracked play matches (compared by the resulting position):
     * (move, number of versions whose best it is), most frequent first.
     */
    fun missingBest(): List<Pair<Move, Int>> {
        if (!base.isChecker) return emptyList()
        val shown = tracked.filterIsInstance<DeepDive.Tracked.Play>()
        // Insertion order is kept, and sortedByDescending is stable, so plays with equal counts
        // stay in the order they were first met.
        val seen = LinkedHashMap<String, Pair<Move, Int>>() // best-play notation -> (move, count)
        for (i in versions.indices) {
            val best = results.getOrNull(i)?.analysis?.checker?.candidates?.firstOrNull()?.move ?: continue
            // An empty best move is skipped.
            if (best.isEmpty()) continue
            val board = versions[i].position.board
            val key = runCatching { board.applyMove(0, best) }.getOrNull()
            if (shown.any { runCatching { board.applyMove(0, it.move) }.getOrNull() == key }) continue
            // Keys are the notation on each version's own board, so the same text from three
            // versions is counted as 3.
            val notation = MoveNotation.format(board, 0, best)
            val prev = seen[notation]
            seen[notation] = best to ((prev?.second ?: 0) + 1)
        }
        return seen.values.sortedByDescending { it.second }
    }

    /**
     * The other dimension: with primary 0 this is 1, and it is null with a single dimension.
     */
    val secondary: Int? get() = if (dims.size == 2) 1 - primary else null
    val ranked: Boolean get() = dims.getOrNull(primary)
        ?.let { it.mode == DiveMode.CHECKERS && it.slots.size > 1 } ?: false
    /**
     * The selected version's coordinate on the secondary axis, or 0 with one dimension or an
     * invalid selection.
     */
    val slice: Int get() = secondary?.let { versions.getOrNull(selected)?.coords?.getOrNull(it) } ?: 0
    /**
     * For each value on the primary axis, gives the index of the version at that value within the
     * current slice, or null if there is none. With three primary values and slice 1, it picks the
     * versions at coordinates (0,1), (1,1) and (2,1).
     */
    val row: List<Int?> get() {
        val ax = axes.getOrNull(primary) ?: return emptyList()
        val s = secondary
        return ax.indices.map { pi -> versions.indices.firstOrNull {
            versions[it].coords[primary] == pi && (s == null || versions[it].coords[s] == slice) } }
    }

    /**
     * Formats the move against the first board, base first, on which it applies. Otherwise it
     * falls back to from/to pairs shown 1-based.
     */
    fun playText(m: Move): String {
        val boards = listOf(base.board) + versions.map { it.position.board }
        for (b in boards) {
            if (runCatching { b.applyMove(0, m) }.isSuccess)
                runCatching { MoveNotation.format(b, 0, m) }.getOrNull()?.let { return it }
        }
        return m.steps.joinToString(" ") { "${it.from + 1}/${it.to + 1}" }
    }

    fun text(t: DeepDive.Tracked): String = when (t) {
        is DeepDive.Tracked.Play -> playText(t.move)
        is DeepDive.Tracked.Cube -> when {
            // Before a double, take and pass are shown together with the double.
            !base.doubled && t.kind == DecisionKind.TAKE -> "Double, take"
            !base.doubled && t.kind == DecisionKind.PASS -> "Double, pass"
            else -> describeAction(t.kind, base.board, 0, null)
        }
    }

    /**
     * Cube entries are coloured by kind. Plays are coloured by slot clamped to the palette, so
     * slots past its end reuse the last colour.
     */
    fun colorOf(k: Int): Color = (tracked.getOrNull(k) as? DeepDive.Tracked.Cube)
        ?.let { colours.cube(it.kind) }
        ?: colours.plays[k.coerceIn(0, colours.plays.lastIndex)]

    /**
     * Reads slot 0 directly, so tracked must not be empty.
     */
    val firstText: String get() = tracked[0]?.let { text(it) }.orEmpty()
    fun firstBest(i: Int): Boolean = losses.getOrNull(i)?.getOrNull(0).let {
        (it as? Loss.Value)?.best ?: false }

    /** Equity of tracked entry [k] in version [i] (k < 0: the version's best), or null. */
    fun equityOf(i: Int, k: Int): Float? {
        val v = versions.getOrNull(i) ?: return null
        val analysis = results.getOrNull(i)?.analysis ?: return null
        // k below 0 asks for the version's best (t stays null); a k past the end gives null.
        val t = if (k < 0) null else tracked.getOrNull(k) ?: return null
        // When checker analysis exists it always decides the result, so a tracked cube entry then
        // gives null.
        analysis.checker?.let { ca ->
            if (t == null) return ca.candidates?.firstOrNull()?.equity
            val move = (t as? DeepDive.Tracked.Play)?.move ?: return null
            val key = runCatching { v.position.board.applyMove(0, move) }.getOrNull() ?: return null
            return ca.candidates?.firstNotNullOfOrNull { m ->
                (runCatching { v.position.board.applyMove(0, m.move) }.getOrNull() == key)
                    .takeIf { it }?.let { m.equity }
            }
        }
        val ca = analysis.cube ?: return null
        val weak = minOf(ca.doubleTake, ca.doublePass) // equity after doubling, given the better reply
        val action = (t as? DeepDive.Tracked.Cube)?.kind
        // A position already doubled is scored from the other side, so the equities are negated.
        return if (v.position.doubled) when (action) {
            // With the DOUBLE view, the best is the negated larger of no-double and the weaker
            // reply. Otherwise it is the responder's better reply: take 0.6 and pass 1.0 give
            // max(-0.6, -1.0) = -0.6.
            null -> if (cubeView == DeepDive.CubeScope.DOUBLE) -maxOf(ca.noDouble, weak) else maxOf(-ca.doubleTake, -ca.doublePass)
            DecisionKind.NO_DOUBLE -> -ca.noDouble
            DecisionKind.DOUBLE -> -weak
            DecisionKind.TAKE -> -ca.doubleTake
            DecisionKind.PASS -> -ca.doublePass
            else -> null
        } else when (action) {
            // With no-double 0.5, take 0.6 and pass 1.0, weak is 0.6 and the best is 0.6. Without
            // an available cube, only NO_DOUBLE and the best have values.
            null -> if (ca.cubeAvailable) maxOf(ca.noDouble, weak) else ca.noDouble
            DecisionKind.NO_DOUBLE -> ca.noDouble
            DecisionKind.DOUBLE -> if (ca.cubeAvailable) weak else null
            DecisionKind.TAKE -> if (ca.cubeAvailable) ca.doubleTake else null
            DecisionKind.PASS -> if (ca.cubeAvailable) ca.doublePass else null
            else -> null
        }
    }

    /** Best play or cube action of version [i], as text. */
    fun bestText(i: Int): String {
        val v = versions.getOrNull(i) ?: return ""
        val analysis = results.getOrNull(i)?.analysis ?: return ""
        // A checker best takes precedence over any cube analysis.
        analysis.checker?.candidates?.firstOrNull()?.let {
            return MoveNotation.format(v.position.board, 0, it.move)
        }
        // The ALL view uses the full cube label; other views use the label of the verdict for that
        // view, or empty text if there is none.
        analysis.cube?.let { ca ->
            return if (cubeView == DeepDive.CubeScope.ALL) bestCubeLabel(ca, null, beaversIn(v.position))
            else cubeBestOf(i)?.label ?: ""
        }
        return ""
    }
}
