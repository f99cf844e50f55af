/*
 * Compose controls for choosing the analysis engine, the checker play depth and the cube depth.
 * AnalysisLevelPicker lays the engine chips and both depth pickers out in one column or two, and
 * every change reaches the caller through onChange as a full pair of Depth values. The pickers
 * never edit a Depth; each chip builds a new one. EqualChips is the shared equal-width chip row,
 * and PlyOrTRoller adds a T-Roller chip to it when games are allowed. LocalSlowModes has to be
 * provided higher up to reveal the search-version chips and the 4-ply warning, since its default
 * of false hides them.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.GameSearch
import com.pellevan.backgammonplyground.core.MoveFilter

// Engine and analysis-level controls.

val LocalSlowModes = staticCompositionLocalOf { false }

// Shown under the portrait pickers when T-Roller games are available.
const val GAME_SEARCH_NOTE =
    "T-Roller (Truncated Roller, matches with PureTD): checker play at 4-ply fast, then short " +
        "played-out games (7 turns) for the closest plays, valued half and half; cube decisions at " +
        "3-ply, then games of 11 turns when the decision is close. In each game the first reply " +
        "is chosen at 2-ply."

/**
 * The list order is the chip order (Standard, Pruned, Fast). versionOf maps any filter onto one of
 * these entries, so the Search row always has a chip to show as selected.
 */
val VERSIONS = listOf(MoveFilter.ALL, MoveFilter.WIDE, MoveFilter.FAST)
val PRUNING = listOf(MoveFilter.WIDE, MoveFilter.ALL)

/**
 * versionNote returns this for every filter other than ALL and FAST.
 */
const val PRUNING_NOTE =
    "Pruned: the 5 best moves at 1-ply and any within 0.16 of the best (at most 16) are searched to full depth."

// Shown only with the slow modes on.
const val FOUR_PLY_CHECKER_NOTE =
    "4-ply checker play is for research only: about 10-25 times slower than 3-ply (minutes " +
        "on doubles), and on FlashBack tests against XG no more accurate than 3-ply (better on some " +
        "positions, worse on others)."

/** Show the engine chip row only when there is more than one engine to choose from. */
fun getEngineChoice(): Boolean = EngineKind.available.size > 1

/**
 * Selection compares selected.current with each available engine, which is the same comparison
 * AnalysisLevelPicker uses to test for PureTD.
 */
@Composable
fun EngineChips(selected: EngineKind, onSelect: (EngineKind) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(ChipGapH), verticalAlignment = Alignment.Top) {
        EngineKind.available.forEach { e ->
            FilterChip(selected.current == e, { onSelect(e) }, label = { Text(e.label) })
        }
    }
}

/**
 * Each chip takes weight 1f, so the row splits its width evenly, and labels stay on one centred
 * line. A chip is selected only when it equals selected, so a value outside options, such as -1,
 * lights no chip. onSelect also fires when the chip is already selected.
 */
@Composable
fun <T> EqualChips(
    options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(ChipGapH), verticalAlignment = Alignment.Top) {
        options.forEach { o ->
            FilterChip(selected = selected == o, onClick = { onSelect(o) },
                label = { Text(label(o), Modifier.fillMaxWidth(), textAlign = TextAlign.Center, softWrap = false, maxLines = 1) },
                modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Offers 1 to 4 plies, with labels such as "3-ply".
 */
@Composable
fun PlyChips(selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) =
    EqualChips((1..4).toList(), selected, { "$it-ply" }, onSelect, modifier)

/**
 * Engine, checker play depth and cube depth in one set of controls. Choosing an engine other
 * than PureTD drops a search on either depth (T-Roller games) back to plain plies.
 *
 * @param match a match, not one position — lets T-Roller become available (PureTD only).
 * @param landscape lays the checker and cube pickers out side by side in two columns.
 * @param extra content under the cube picker; shown in landscape only.
 */
@Composable
fun AnalysisLevelPicker(
    engine: EngineKind, onEngine: (EngineKind) -> Unit,
    checker: Depth, cube: Depth, onChange: (checkerDepth: Depth, cubeDepth: Depth) -> Unit,
    modifier: Modifier = Modifier, match: Boolean = false, landscape: Boolean = false,
    extra: (@Composable () -> Unit)? = null,
) {
    val note = MaterialTheme.typography.bodySmall
    // T-Roller chips appear only when both hold. A match analysed with another engine gets plain
    // plies only.
    val games = match && engine.current == EngineKind.PURETD
    // Searches run only with PureTD: on another engine both depths go back to plain plies.
    val setEngine = { e: EngineKind ->
        onEngine(e)
        if (e != EngineKind.PURETD && (checker.search != null || cube.search != null))
            onChange(checker.plain, if (cube.search != null) Depth(cube.plies) else cube)
    }
    // The landscape branch returns after its Row so the portrait Column is not drawn as well.
    // Landscape passes compact = true, shows extra and never shows GAME_SEARCH_NOTE.
    if (landscape) {
        // The checker column (with the engine row) and the cube column side by side.
        Row(modifier, horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                if (getEngineChoice()) {
                    Text("Engine", style = note)
                    EngineChips(engine, setEngine)
                }
                // The top gap exists only to separate this label from an engine row above it.
                Text("Checker play depth", modifier = Modifier.padding(top = if (getEngineChoice()) 4.dp else 0.dp), style = note)
                // Each picker pairs its new depth with the other's current one, so onChange always
                // receives both depths.
                CheckerDepthPicker(checker, games, true) { onChange(it, cube) }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                Text("Cube depth", style = note)
                CubeDepthPicker(cube, games) { onChange(checker, it) }
                extra?.invoke()
            }
        }
        return
    }
    // Portrait never shows extra.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        if (getEngineChoice()) {
            Text("Engine", style = note)
            EngineChips(engine, setEngine)
        }
        Text("Checker play depth", modifier = Modifier.padding(top = if (getEngineChoice()) 4.dp else 0.dp), style = note)
        CheckerDepthPicker(checker, games, compact = false) { onChange(it, cube) }
        Text("Cube depth", modifier = Modifier.padding(top = 4.dp), style = note)
        CubeDepthPicker(cube, games) { onChange(checker, it) }
        if (games) Text(GAME_SEARCH_NOTE, style = MaterialTheme.typography.labelSmall)
    }
}

// The depth's filter as one of VERSIONS: ALL and FAST as they are, anything else as WIDE.
private fun versionOf(d: Depth) = when (d.filter) {
    // Returning the VERSIONS entries themselves lets EqualChips match the selection by equality.
    MoveFilter.ALL -> MoveFilter.ALL
    MoveFilter.FAST -> MoveFilter.FAST
    else -> MoveFilter.WIDE
}

// Ply chips, plus a T-Roller chip when games are available; a depth with a search selects no
// ply chip.
@Composable
private fun PlyOrTRoller(depth: Depth, games: Boolean, onPlies: (Int) -> Unit, onTRoller: () -> Unit) {
    // This is true only for a non-null search that GameSearch classes as a T-Roller.
    val tRoller = depth.search?.let { GameSearch.isTRoller(it) } == true
    // With any search set, -1 is passed so that no ply chip is lit. The search is shown through
    // the T-Roller chip or the "Now:" note instead.
    EqualChips((1..4).toList(), if (depth.search == null) depth.plies else -1, { "$it-ply" }, onPlies)
    if (games)
        // This is a single chip with value 0. It is lit only for a T-Roller, and its label ignores
        // the value.
        EqualChips(listOf(0), if (tRoller) 0 else -1, { "T-Roller" }, { onTRoller() })
}

/**
 * The cube flag changes only the timing sentence under the games chips.
 */
@Composable
private fun TGames(search: GameSearch, cube: Boolean, onChange: (Int) -> Unit) {
    val note = MaterialTheme.typography.bodySmall
    Text("Number of games", modifier = Modifier.padding(top = 4.dp), style = note)
    EqualChips(GameSearch.T_GAMES, search.games, { "$it" }, onChange)
    Text("More games: more accurate, slower. 48 games take about " +
        (if (cube) "a fifth" else "a third") + " of 288's time.", style = MaterialTheme.typography.labelSmall)
}

/**
 * Checker play depth: the plies or T-Roller (with its games and gate), and with the slow modes
 * on the search version. [compact] leaves out the longer notes.
 */
@Composable
fun CheckerDepthPicker(depth: Depth, games: Boolean, compact: Boolean = false, onChange: (Depth) -> Unit) {
    val version = versionOf(depth)
    // Picking a ply count drops any search and resets the version: 1-ply uses ALL and 2 to 4 plies
    // use FAST. For example, tapping 3-ply gives Depth(3, FAST). The checker T-Roller starts at 4
    // plies, WIDE, 48 games.
    PlyOrTRoller(depth, games,
        onPlies = { n -> onChange(Depth(n, if (n > 1) MoveFilter.FAST else MoveFilter.ALL)) },
        onTRoller = { onChange(Depth(4, MoveFilter.WIDE, GameSearch.tRoller(48, false))) })
    val search = depth.search
    if (search != null && GameSearch.isTRoller(search)) {
        // Changing the games count keeps the current gate through gateOf, and changing the gate
        // keeps search.games. Both keep 4 plies and WIDE.
        TGames(search, cube = false) { n -> onChange(Depth(4, MoveFilter.WIDE, GameSearch.tRoller(n, false, gate = GameSearch.gateOf(search)))) }
        val note = MaterialTheme.typography.bodySmall
        Text("T-gate", modifier = Modifier.padding(top = 4.dp), style = note)
        EqualChips(GameSearch.TGate.entries, GameSearch.gateOf(search), { it.label }, { g ->
            onChange(Depth(4, MoveFilter.WIDE, GameSearch.tRoller(search.games, false, gate = g)))
        })
        if (!compact) Text(GameSearch.gateOf(search).note +
            ". T3 and T2 play games only for close plays: faster, and the time varies by position.",
            style = MaterialTheme.typography.labelSmall)
        // A T-Roller shows neither the version chips nor the 4-ply warning.
        return
    }
    // a search that isn't a T-Roller: name it, and keep all choices open
    if (search != null) Text("Now: " + search.label + " (an older search; pick another to change it)",
        style = MaterialTheme.typography.labelSmall)
    // The search version matters only above 1-ply, and is offered only with the slow modes on.
    if (search == null && depth.plies > 1 && LocalSlowModes.current) {
        val note = MaterialTheme.typography.bodySmall
        Text("Search", modifier = Modifier.padding(top = 4.dp), style = note)
        // Here search is null, so a version chip rebuilds the depth from the same plies with the
        // new filter only.
        EqualChips(VERSIONS, version, ::versionLabel, { onChange(Depth(depth.plies, it)) })
        if (!compact) Text(versionNote(version, depth.plies), style = MaterialTheme.typography.labelSmall)
    }
    // The warning appears only for plain 4-ply set to Standard or Pruned with the slow modes on.
    // Fast 4-ply never shows it.
    val showFour = search == null && depth.plies == 4 && version != MoveFilter.FAST && LocalSlowModes.current
    if (showFour) Text(FOUR_PLY_CHECKER_NOTE, style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.error)
}

/** The CUBE's depth: the plies or T-Roller games and, above 1-ply, whether the decision itself is searched fast. */
@Composable
fun CubeDepthPicker(depth: Depth, games: Boolean, onChange: (Depth) -> Unit) {
    // Any filter other than FAST, including WIDE, counts as Standard in the chips below.
    val fast = depth.filter == MoveFilter.FAST
    PlyOrTRoller(depth, games,
        onPlies = { n -> onChange(Depth(n, if (n > 1) MoveFilter.FAST else MoveFilter.ALL)) },
        onTRoller = { onChange(Depth(3, MoveFilter.WIDE, GameSearch.tRoller(48, cube = true))) })
    val search = depth.search
    if (search != null && GameSearch.isTRoller(search)) {
        // Unlike the checker picker, a change of games count passes no gate.
        TGames(search, cube = true) { n -> onChange(Depth(3, MoveFilter.WIDE, GameSearch.tRoller(n, cube = true))) }
        return
    }
    if (search != null) Text("Now: " + search.label + " (an older search; pick another to change it)",
        style = MaterialTheme.typography.labelSmall)
    if (search == null && depth.plies > 1 && LocalSlowModes.current) {
        // Only Standard and Fast are offered for the cube. Either choice keeps the plies and
        // replaces the filter.
        EqualChips(listOf(MoveFilter.ALL, MoveFilter.FAST), if (fast) MoveFilter.FAST else MoveFilter.ALL,
            { if (it == MoveFilter.FAST) "Fast" else "Standard" }, { onChange(Depth(depth.plies, it)) })
        Text(if (fast) "Fast: a shallower search first; the full depth only when the decision is close."
            else "Standard: the full depth every time.", style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Anything other than ALL or FAST is labelled Pruned, matching versionOf.
 */
fun versionLabel(f: MoveFilter) = when (f) {
    MoveFilter.ALL -> "Standard"; MoveFilter.FAST -> "Fast"; else -> "Pruned"
}
/**
 * For FAST, 4 plies and any count not listed share the last text. CheckerDepthPicker calls this
 * only above 1-ply.
 */
fun versionNote(f: MoveFilter, plies: Int) = when (f) {
    MoveFilter.ALL -> "Standard: every move searched to full depth (slowest)."
    MoveFilter.FAST -> when (plies) {
        2 -> "Fast: up to 8 moves within 0.08 of the best searched at 2-ply."
        3 -> "Fast: 2-ply on up to 16 moves within 0.16, then 3-ply on 8 within 0.08."
        else -> "Fast: 2-ply on 16 moves, 3-ply on 8, then 4-ply on the 3 best within 0.04."
    }
    else -> PRUNING_NOTE
}
