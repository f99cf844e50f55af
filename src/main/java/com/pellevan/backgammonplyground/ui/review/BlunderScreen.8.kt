/*
 * Composables for the blunder review screen: an icon-opened dropdown menu, the board with a
 * capture modifier added, a navigation row, and a side panel. All of them read the shared
 * BlunderState, and the panel passes view changes to BlunderViewModel.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.data.SavedBlunder
import com.pellevan.backgammonplyground.ui.components.PanelTitle
import com.pellevan.backgammonplyground.ui.components.desktopVerticalScroll

@Composable
private fun blunderMenu(st: BlunderState, onSettings: () -> Unit, ask: MutableState<Boolean>) {
    // The open flag is remembered locally, so it survives recomposition, while ask belongs to the
    // caller.
    val open = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { setMenuOpen(open, true) }) { blunderIcon() }
        DropdownMenu(expanded = isMenuOpen(open), onDismissRequest = { setMenuOpen(open, false) }) {
            settingsMenuContent(st, onSettings, open, ask, this)
        }
    }
}

/**
 * capture.modifier is chained after the caller's modifier m.
 */
@Composable
private fun blunderBoard(st: BlunderState, b: SavedBlunder, capture: BoardCapture, m: Modifier) =
    Board(st, b.decision, m.then(capture.modifier))

@Composable
private fun blunderNav(st: BlunderState, vm: BlunderViewModel, onKeep: () -> Unit, onRemove: () -> Unit, scope: ColumnScope) =
    NavRow(st, vm, onKeep, onRemove)

@Composable
private fun ColumnScope.blunderPanel(st: BlunderState, b: SavedBlunder, vm: BlunderViewModel, onSave: () -> Unit, onDive: () -> Unit) {
    // The title reads New marked when marked is true, else New errors.
    PanelTitle(if (st.marked) "New marked" else "New errors")
    val view = st.view
    // Chips get true only when the saved decision has a move.
    ReviewViewChips(view, b.decision.move != null, vm::setView, onSave,
        Modifier.fillMaxWidth().padding(vertical = 4.dp), onDive)
    // weight(1f) gives this column the remaining height, so only this content scrolls.
    Column(Modifier.weight(1f).desktopVerticalScroll().padding(end = 10.dp)) { PlayedBest(st, b.decision, vm); Detail(st, b, vm) }
}
