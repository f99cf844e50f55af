/*
 * Shows one saved blunder for review and connects its dialogs, commands and keyboard navigation to
 * a BlunderViewModel. Two local flags open the reanalyze and save dialogs. A study position, built
 * from the blunder and its match's Jacoby rule, decides whether save and deep dive are offered.
 * Previous and next moves step through st.blunders by index with vm.go, and the same bounds enable
 * both the commands and the arrow keys.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import com.pellevan.backgammonplyground.KeyHandler
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.data.SavedBlunder
import com.pellevan.backgammonplyground.ui.components.LocalScoreAway
import com.pellevan.backgammonplyground.ui.deepdive.DeepDiveRequest
import com.pellevan.backgammonplyground.ui.positions.SaveToPositionsDialog
import com.pellevan.backgammonplyground.ui.shell.BoardAndPanel
import com.pellevan.backgammonplyground.ui.shell.Cmd
import com.pellevan.backgammonplyground.ui.shell.RegisterCommand

// Body of the blunder review: the reanalyze dialog, the save-to-positions dialog, the command
// registrations, the arrow-key navigation and the board and panel.
@Composable
private fun BlunderContent(
    st: BlunderState,
    b: SavedBlunder,
    vm: BlunderViewModel,
    onBack: () -> Unit,
    onRemove: () -> Unit,
    onSettings: () -> Unit,
) {
    // True while the save-to-positions dialog is shown.
    var saving by remember { mutableStateOf(false) }
    // True while the reanalyze dialog is shown.
    var ask by remember { mutableStateOf(false) }
    if (ask) {
        ReanalyzeDialog(
            st.settings,
            null,
            { ask = false },
            isMatch = (st.current?.entity?.matchLength ?: 0) > 0,
            onConfirm = { request ->
                ask = false
                vm.reanalyze(request)
            },
        )
    }
    val more: @Composable () -> Unit = {
        BlunderMoreActions(st, onSettings, onReanalyze = { ask = true })
    }
    // Jacoby rule of the match the blunder came from; assumed on when the match is unknown.
    val jacoby by produceState(true, b.entity.matchId) {
        value = vm.app.repository.match(b.entity.matchId)?.jacoby ?: true
    }
    // A null result disables both saving and deep dive, because onSave and onDive become null.
    val study = remember(b, jacoby) { StudyPosition.of(b.decision, b.entity.matchLength, jacoby) }
    if (saving && study != null) {
        SaveToPositionsDialog(
            vm.app,
            study,
            "Blunder list",
            b.labels,
            MyAnswer.played(b.decision),
            { vm.removeSaved(b.entity.id) },
            onDismiss = { saving = false },
        )
    }
    // takeIf yields null when there is no study, which greys out SAVE_POSITION and is passed on to
    // the panel.
    val onSave = { saving = true }.takeIf { study != null }
    val capture = rememberBoardCapture()
    ShareCommands(
        b.decision,
        b.entity.matchLength,
        jacoby,
        PositionShare.title(b.decision, b.entity.matchLength, LocalScoreAway.current),
        capture,
    )
    RegisterCommand(Cmd.SAVE_POSITION, onSave != null) { onSave?.invoke() }
    RegisterCommand(Cmd.PREVIOUS, st.index > 0) { vm.go(st.index - 1) }
    // With five blunders, NEXT stays enabled through index 3. With an empty list, size - 1 is -1,
    // so it is never enabled.
    RegisterCommand(Cmd.NEXT, st.index < st.blunders.size - 1) { vm.go(st.index + 1) }
    // Returns true only when it moved, so arrow keys at either end are left unconsumed.
    KeyHandler { e ->
        when (e.key) {
            Key.DirectionLeft -> if (st.index > 0) {
                vm.go(st.index - 1)
                true
            } else {
                false
            }
            Key.DirectionRight -> if (st.index < st.blunders.size - 1) {
                vm.go(st.index + 1)
                true
            } else {
                false
            }
            else -> false
        }
    }
    val onKeep = { vm.keep() }
    val onDive = study?.let { p ->
        {
            val a = PositionAnalysis(b.decision.checker, b.decision.cubeEval)
            // A null preset queues nothing; otherwise the request is stored in pendingDeepDive.
            DeepDiveRequest.preset(p, a, MyAnswer.played(b.decision), null)?.let {
                vm.app.pendingDeepDive.value = it
            }
        }
    }
    RegisterCommand(Cmd.DEEP_DIVE, onDive != null) { onDive?.invoke() }
    BoardAndPanel(
        st.settings.railRight,
        { m -> BlunderBoard(st, b, capture, m) },
        { BlunderNavigation(st, vm, onKeep, onRemove) },
        { BlunderPanel(st, b, vm, onSave, onDive) },
    )
}
