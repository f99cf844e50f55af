/*
 * Lays out a landscape game screen as one Row: an optional fixed-width side panel with a divider,
 * and a weighted column that holds the aspect-locked board with optional content below it. The
 * panel width comes from the available size, so the board and the panel share the row. When the
 * command map has a close-view entry, the panel content is wrapped with a Back button. Whether the
 * panel shows comes from composition locals read on every recomposition.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.ui.components.PanelSurface

/**
 * Width divided by height, the form Modifier.aspectRatio takes; the panel-width calculation below
 * uses it too.
 */
const val BOARD_ASPECT = 1.38f
private val MIN_PANEL = 340.dp
private val MAX_PANEL = 440.dp
private val UNDER_BOARD = 96.dp

/**
 * The landscape game layout: the board with the game panel beside it on the [panelRight] side.
 * With the panel open, the panel takes the width left over beside the board, clamped between
 * [MIN_PANEL] and [MAX_PANEL]; with the panel closed the board column takes the whole width and
 * the board is centered. The board keeps its aspect ratio.
 *
 * [board] gets the [Modifier.aspectRatio] to apply to the board; [under] is the content rendered
 * under the board; [panel] is the game panel. Whether the panel shows follows [LocalShell]'s
 * `panelVisible`; when [LocalCommands] has a [Cmd.CLOSE_VIEW] command, a Back button running it
 * is shown at the top of the panel.
 */
@Composable
fun BoardAndPanel(
    panelRight: Boolean,
    board: @Composable (Modifier) -> Unit,
    under: (@Composable ColumnScope.() -> Unit)? = null,
    panel: @Composable ColumnScope.() -> Unit,
) {
    val panelOpen = LocalShell.current.panelVisible
    val cmds = LocalCommands.current
    // A null lookup means no Back button is drawn, and the panel shows only its own content.
    val back = cmds[Cmd.CLOSE_VIEW]
    val panelContent: @Composable ColumnScope.() -> Unit = {
        if (back != null) {
            FilledTonalButton(
                { back.run() }, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                // A command without a label falls back to the literal "Back".
                Text(back.label ?: "Back")
            }
        }
        panel()
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The board keeps its aspect ratio; the under-board content needs UNDER_BOARD of height
        // beneath it.
        val underPx = if (under != null) UNDER_BOARD else 0.dp
        // The 12.dp matches the column's 6.dp padding top and bottom; e.g. maxHeight 400.dp with
        // under content gives 400 - 12 - 96 = 292.dp.
        val boardH = maxHeight - 12.dp - underPx
        // Panel width when shown: the width left beside the board, clamped to MIN_PANEL..MAX_PANEL.
        val panelW = ((maxWidth - boardH * BOARD_ASPECT - 13.dp).coerceIn(MIN_PANEL, MAX_PANEL))

        Row(Modifier.fillMaxSize()) {
            // The left-side panel is emitted before the board column, and the right-side case
            // mirrors it after, so the divider always sits between them.
            if (panelOpen && !panelRight) {
                PanelSurface(Modifier.width(panelW), panelContent)
                VerticalDivider()
            }
            // Board honouring its natural aspect ratio, with the under-board content below.
            // With the panel closed this column takes all the slack and the board is centered.
            Column(Modifier.weight(1f).fillMaxHeight().padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // This box takes the height left after the under content, so the aspect ratio fits
                // the board inside it and centers it.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    board(Modifier.aspectRatio(BOARD_ASPECT))
                }
                // Invoked with the Column's scope, so the under content stacks below the board
                // box.
                under?.invoke(this)
            }
            if (panelOpen && panelRight) {
                VerticalDivider()
                PanelSurface(Modifier.width(panelW), panelContent)
            }
        }
    }
}
