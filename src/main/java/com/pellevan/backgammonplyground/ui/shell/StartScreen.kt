/*
 * Draws the start screen by handing BoardAndPanel a board slot and the new-game panel. Settings
 * and game state are collected as Compose state, so a change to either recomposes the screen. The
 * board shows the current game only when hasMatch is true. Otherwise it shows the initial position
 * with a default cube and no Crawford flag.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.CpuLevel
import com.pellevan.backgammonplyground.core.CubeState
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.MatchRules
import com.pellevan.backgammonplyground.core.MistakeRate
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.ui.board.BoardView
import com.pellevan.backgammonplyground.ui.board.boardColorsFor
import com.pellevan.backgammonplyground.ui.game.GameViewModel
import com.pellevan.backgammonplyground.ui.home.NewGamePanel

/** The start screen: the board beside the new-game panel. */
@Composable
fun StartScreen(
    app: PlyGroundApp,
    gameVm: GameViewModel,
    hasMatch: Boolean,
    onContinue: () -> Unit,
    onStart: (MatchRules, CpuLevel, MistakeRate, EngineKind) -> Unit,
) {
    // Until the first settings value arrives, a default Settings() drives the board, so the first
    // frame can still draw.
    val settings by app.settings.settings.collectAsState(Settings())
    val gameState by gameVm.state.collectAsState()
    val match = gameState.match
    // When hasMatch is false, any match still held in state is ignored.
    val game = if (hasMatch) match?.game else null
    // The current game's board, else the initial one.
    val board = game?.board ?: Board.INITIAL
    // Pip counts for players 0 and 1 are computed only when showPips is set; otherwise null is
    // passed.
    BoardAndPanel(
        panelRight = settings.railRight,
        board = { m ->
            BoardView(
                board = board,
                modifier = m,
                colors = boardColorsFor(settings),
                cube = game?.cube ?: CubeState(),
                crawford = game?.crawford ?: false,
                crawfordSign = settings.crawfordSign,
                pips = if (settings.showPips) listOf(board.pipCount(0), board.pipCount(1)) else null,
                mirrored = settings.mirrorBoard,
            )
        },
        panel = { NewGamePanel(app, hasMatch, onContinue, onStart) },
    )
}
