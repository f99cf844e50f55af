/*
 * Renders a cube-decision equity table in Compose, choosing one of three layouts from the decision
 * kind: raccoon, answer to a double, or the doubler's own choice. Each branch works out the equity
 * of every option, subtracts the best one to get each row's loss, and passes rows to CubeRow with
 * flags for the user's choice and the played choice, and for whether to draw a pill. Below the
 * table it adds cubeless chances when at least five probabilities exist, plus an optional spread
 * note gated by a composition local.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.core.CubeEval
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DecisionMath
import com.pellevan.backgammonplyground.ui.board.BoardColors
import java.util.Locale
import kotlin.math.max

/**
 * Defaults to false, so the ± toggle and the spread note appear only under a provider that
 * supplies true.
 */
private val LocalCubeSpread: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

@Composable
fun CubeTable(
    eval: CubeEval,
    kind: DecisionKind?,
    factor: Float,
    beavers: Boolean = false,
    mine: DecisionKind? = null,
    played: DecisionKind? = null,
    colors: BoardColors? = null,
    rollerHuman: Boolean = true,
    mineAnswer: DecisionKind? = null,
    mineLabel: String? = "my answer",
    playedAnswer: DecisionKind? = null
) {
    // Falls back to the gray palette when no colors are passed; the human and cpu colour pairs are
    // used only by the chances rows.
    val c = colors ?: BoardColors.gray()
    val humanSupply = c.human to c.humanRim
    val cpuSupply = c.cpu to c.cpuRim
    Column(
        modifier = Modifier.fillMaxWidth().padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Raccoon branch: both options scale the double/take equity, by 2 to play on and by 4 to
        // raccoon. For example, with doubleTake -0.3, play on is -0.6 and raccoon is -1.2, so the
        // raccoon row shows a loss of -0.6. Raccoon is best only when doubleTake is above zero,
        // and a zero tie goes to play on.
        if (kind?.isRaccoonDecision() == true) {
            val playOn = 2f * eval.doubleTake
            val raccoon = 4f * eval.doubleTake
            val best = maxOf(playOn, raccoon)
            CubeRow("Play on (cube 4\u00d7)", playOn, playOn - best, factor)
            CubeRow("Raccoon (cube 8\u00d7)", raccoon, raccoon - best, factor)
            Text(
                "Best: " + (if (raccoon > playOn) "Raccoon" else "Play on"),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
        } else if (kind?.isResponse() == true) {
            // The third value is null unless beavering is allowed, so a missing beaver falls back
            // to take when the maximum is taken.
            val r = DecisionMath.responseEquities(eval, beavers || kind == DecisionKind.BEAVER)
            val take = r.first; val pass = r.second; val bea = r.third
            val optimal = maxOf(take, pass, bea ?: take)
            // A pill is drawn on every row when no take, pass or beaver answer is known; otherwise
            // only the matching row gets one.
            val expected = mine ?: played ?: kind
            val summary = expected
                ?.takeIf { it == DecisionKind.TAKE || it == DecisionKind.PASS || it == DecisionKind.BEAVER }
            CubeRow("Take", take, take - optimal, factor, mine = mine == DecisionKind.TAKE, played = played == DecisionKind.TAKE, mineLabel = mineLabel, pill = summary == null || summary == DecisionKind.TAKE)
            CubeRow("Pass", pass, pass - optimal, factor, mine = mine == DecisionKind.PASS, played = played == DecisionKind.PASS, mineLabel = mineLabel, pill = summary == null || summary == DecisionKind.PASS)
            if (bea != null) CubeRow(
                "Beaver", bea, bea - optimal, factor,
                mine = mine == DecisionKind.BEAVER, played = played == DecisionKind.BEAVER,
                mineLabel = mineLabel, pill = summary == null || summary == DecisionKind.BEAVER
            )
            // Beaver has to beat take strictly, and take wins a tie with pass.
            val best = when {
                bea != null && bea > take && bea >= pass -> "Beaver"
                take >= pass -> "Take"
                else -> "Pass"
            }
            Text(
                "Best: $best",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            // A beaver counts only when beavers are enabled and double/take is below zero; its row
            // doubles that equity, so -0.1 gives -0.2.
            val beaverDouble = beavers && eval.doubleTake < 0f
            val beaverEq = if (beaverDouble) 2f * eval.doubleTake else null
            val dt = DecisionMath.afterDouble(eval, beavers)
            // With a beaver possible, the reference best is rebuilt from no double and the
            // beaver-aware after-double equity instead of eval.optimal.
            val optimal = if (beaverDouble) max(eval.noDouble, dt) else eval.optimal
            val tableBest = bestCubeLabel(eval, kind, beavers)
            val myDouble = mine == DecisionKind.DOUBLE
            // Answer row that follows a double: the given answer, else beaver or the better of take and pass.
            val summary = if (myDouble && mineAnswer == DecisionKind.TAKE) "Take"
                else if (myDouble && mineAnswer == DecisionKind.PASS) "Pass"
                else if (beaverDouble) "Beaver"
                else if (eval.doubleTake <= eval.doublePass) "Take" else "Pass"
            val playedDouble = played == DecisionKind.DOUBLE
            // The played answer falls back to the same computed answer as the user's double.
            val playedSummary = if (playedAnswer == DecisionKind.TAKE) "Take"
                else if (playedAnswer == DecisionKind.PASS) "Pass"
                else
                    summary
            // Picks which single outcome gets the pill, in priority order: the user's choice, then
            // the played choice, then the decision kind. A double maps to its answer label.
            val cubeMade = when {
                mine == DecisionKind.NO_DOUBLE -> "No double"
                mine == DecisionKind.DOUBLE -> summary
                played == DecisionKind.NO_DOUBLE -> "No double"
                played == DecisionKind.DOUBLE -> playedSummary
                kind == DecisionKind.NO_DOUBLE -> "No double"
                kind == DecisionKind.DOUBLE -> summary
                else -> null
            }
            val noPill = cubeMade == null || cubeMade == "No double"
            // The positional arguments are the user's and the played markers; no double is marked
            // directly from the choice.
            CubeRow("No double", eval.noDouble, eval.noDouble - optimal, factor, mine == DecisionKind.NO_DOUBLE, played == DecisionKind.NO_DOUBLE, mineLabel = mineLabel, pill = noPill)
            val takePill = cubeMade == null || cubeMade == "Take"
            // A double row is marked only when the chosen answer matches its label, so a double
            // answered with pass marks only the pass row.
            CubeRow("Double, take", eval.doubleTake, eval.doubleTake - optimal, factor, myDouble && summary == "Take", playedDouble && playedSummary == "Take", mineLabel = mineLabel, pill = takePill)
            val passPill = cubeMade == null || cubeMade == "Pass"
            CubeRow(
                "Double, pass", eval.doublePass, eval.doublePass - optimal, factor,
                myDouble && summary == "Pass", playedDouble && playedSummary == "Pass",
                mineLabel = mineLabel, pill = passPill
            )
            if (beaverEq != null) {
                val beavPill = cubeMade == null || cubeMade == "Beaver"
                CubeRow(
                    "Double, beaver", beaverEq, beaverEq - optimal, factor,
                    myDouble && summary == "Beaver", playedDouble && playedSummary == "Beaver",
                    mineLabel = mineLabel, pill = beavPill
                )
            }
            // This best label comes from bestCubeLabel, not from comparing the row equities
            // computed here.
            Text(
                "Best: $tableBest",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // The roller's colours go first, so the chances read from the side that owns the cube
        // decision.
        if (eval.probs.size >= 5) {
            ChancesRows(eval.probs, if (rollerHuman) humanSupply else cpuSupply, if (rollerHuman) cpuSupply else humanSupply)
        }
        val spread = eval.spread?.takeIf { LocalCubeSpread.current }
        // Keyed on eval, so the spread note collapses again whenever a new evaluation is shown.
        val spreadShown = remember(eval) { mutableStateOf(false) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                eval.label + (if (eval.imported) " (from the .xg file)" else "") + " \u00b7 cubeless chances",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            // The ± toggle shows only when the evaluation carries a spread and the composition
            // local allows it.
            if (spread != null) Text(
                " \u00b1",
                modifier = Modifier
                    .clickable { spreadShown.value = !spreadShown.value }
                    .padding(horizontal = 6.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // Uses Locale.US so the spread always prints with a dot and three decimals, whatever the
        // device locale.
        if (spread != null && spreadShown.value) Text(
            "No double against Double/take: \u00b1 " + String.format(Locale.US, "%.3f", spread) +
                " (standard error of the played-out games). Closer than that is a toss-up.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
