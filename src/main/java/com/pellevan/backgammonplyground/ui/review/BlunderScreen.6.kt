/*
 * Renders the detail card for a saved blunder in the review screen. It reads display state from
 * BlunderState and the stored decision from SavedBlunder, and sends taps back to BlunderViewModel
 * to dismiss the status message or change the selected candidate.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.data.SavedBlunder
import com.pellevan.backgammonplyground.ui.board.boardColorsFor
import com.pellevan.backgammonplyground.ui.components.CandidateList
import com.pellevan.backgammonplyground.ui.components.CubeTable
import com.pellevan.backgammonplyground.ui.components.SeverityBadge
import com.pellevan.backgammonplyground.ui.components.describeAction

// Detail card for one blunder: the action and dice line, the severity badge, the
// context, and the candidate list or cube table.
@Composable
private fun Detail(st: BlunderState, b: SavedBlunder, vm: BlunderViewModel) {
    val d = b.decision
    val colors = boardColorsFor(st.settings)
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dice text is appended in parentheses only when the decision has dice; otherwise
            // the elvis adds an empty string.
            Text(
                "You: ${describeAction(d.kind, d.board, d.player, d.move)}" +
                        (d.dice?.let { "  ($it)" } ?: ""),
                style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // The same st.factor goes to the badge, the candidate list and the cube table, so all
            // three use one value.
            SeverityBadge(st.severity, b.entity.error, factor = st.factor)
        }
        BlunderContext(b, colors, MaterialTheme.typography.labelMedium)
        // This status row appears while analysis runs, when a message is pending, or both; tapping
        // the message calls dismissMessage.
        if (st.analyzing || st.message != null) {
            Row(modifier = Modifier.padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                if (st.analyzing) CircularProgressIndicator(
                    modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                st.message?.let {
                    Text("  $it", style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier
                            .weight(1f)
                            .clickable(onClick = vm::dismissMessage))
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // Copying these into locals lets the null checks in the when below smart-cast them.
        val checker = d.checker; val cube = d.cubeEval
        // A checker play with candidates takes precedence over a cube evaluation; if neither
        // applies, nothing is drawn below the spacer.
        when {
            // Tapping the selected row clears the selection: with st.candidate 2, tapping 2 sends
            // null, and tapping 3 sends 3.
            checker != null && checker.candidates.isNotEmpty() -> CandidateList(
                d.board, d.player, checker, st.factor, checker.playedIndex, 8,
                st.candidate, true, colors.human, colors.cpu, colors.humanRim, colors.cpuRim,
                { idx, _ ->
                    vm.selectCandidate(if (st.candidate == idx) null else idx)
                }
            )
            // For example, when player 1 is responding, (false) != true gives currentIsHuman =
            // true.
            cube != null -> CubeTable(
                cube, d.kind, st.factor, d.beavers, colors = colors,
                currentIsHuman = (d.player == 0) != d.kind.isResponse()
            )
        }
    }
}
