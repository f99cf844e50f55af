/*
 * Shows the welcome page, which explains plies and lets the user pick an analysis budget, then
 * saves that pick before handing control to the speed test or the next screen. The pick lives in
 * one nullable state value. It is seeded once from the stored settings when the screen enters
 * composition, and clicking a card replaces it. Both action buttons go through one local finish
 * step: it writes the settings and only then calls the caller's callback. A separately collected
 * settings flow drives an optional speed-test line near the bottom.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.BuildConfig
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.ui.components.desktopVerticalScroll
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The wait choices, from fastest to most accurate. */
private val WAIT_CHOICES = listOf(
    WaitChoice("Zero wait", "1-ply: the network alone. Instant, the least accurate.", 1, 1),
    WaitChoice("Almost zero wait", "2-ply: looks one roll ahead.", 2, 2),
    WaitChoice(
        "Minimum wait",
        "3-ply: two rolls ahead. Strong, with a short wait on most computers.", 3, 3
    ),
    WaitChoice(
        "Put me on hold",
        "4-ply cube decisions, 3-ply checker play: the most accurate. A cube decision can take several seconds.",
        3, 4
    ),
)

/**
 * Welcome screen: explains plies, offers an analysis budget pick and a speed test.
 */
@Composable
fun WelcomeScreen(
    app: PlyGroundApp,
    newInstall: Boolean,
    onSpeedTest: () -> Unit,
    onDone: () -> Unit,
) {
    // The scope is tied to this composition, so a save launched by finish is cancelled if the
    // screen leaves composition before it completes.
    val scope = rememberCoroutineScope()
    /** Seeded from the current setting once loaded; null keeps the setting as it is. */
    var chosen by remember { mutableStateOf<AnalysisBudget?>(null) }
    // With the Unit key this runs once each time the screen enters composition. first() suspends
    // until the settings flow emits and takes only that first value. Until then chosen stays null,
    // so no card is selected and the hint says the settings stay as they are.
    LaunchedEffect(Unit) {
        chosen = AnalysisBudget.of(app.settings.settings.first().analysisBudget)
    }

    // Saves the chosen budget (if any), marks the screen as seen, then runs the next step.
    fun finish(then: () -> Unit): Job = scope.launch {
        // Copies the selection into a local before the suspending update, so the value saved is
        // the one held when the button was clicked.
        val b = chosen
        // The transform keeps every other field of the stored settings. A null choice falls back
        // to the stored analysisBudget, so it is left unchanged, while welcomeSeen records this
        // version either way.
        app.settings.update {
            it.copy(
                analysisBudget = b?.ms ?: it.analysisBudget,
                welcomeSeen = BuildConfig.VERSION_NAME,
            )
        }
        // When nothing was chosen, b is null and the log line reads "null ms".
        AppLog.i("Welcome: analysis budget ${b?.ms} ms")
        // Runs only after update returns inside the same coroutine, so the caller's callback
        // always sees the settings already saved.
        then()
    }

    Scaffold { pad ->
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .desktopVerticalScroll()
                .padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // newInstall only switches the heading text; the rest of the page is the same in both
            // cases.
            Text(
                if (newInstall) "Welcome to Backgammon PlyGround" else "Backgammon PlyGround ${BuildConfig.VERSION_NAME}",
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                "PlyGround analyzes your games with a backgammon engine: every move and cube decision " +
                        "gets an equity, and mistakes are shown as you play or in the review."
            )

            Text("What is a ply?", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(
                "How far ahead the engine looks. At 1-ply it judges each move by the position right after it, " +
                        "with its neural network alone. 2-ply also tries every roll your opponent could throw and " +
                        "their best reply; each further ply looks one more roll ahead. " +
                        "Deeper analysis is stronger but much slower."
            )

            Text(
                "How long may an analysis take?",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                "Longer analysis is more accurate. After this, a speed test (a few minutes) finds " +
                        "the best analysis that fits on this computer."
            )
            // Adds one card per AnalysisBudget entry, in declaration order. A card counts as
            // selected when it equals chosen, so at most one card is highlighted.
            AnalysisBudget.entries.forEach { age ->
                val sel = chosen == age
                // The whole card is the click target. Selection changes both the container color
                // and the border, which goes from 1dp in outlineVariant to 2dp in primary.
                OutlinedCard(
                    onClick = { chosen = age },
                    modifier = Modifier.fillMaxWidth(),
                    colors = if (sel) CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer) else CardDefaults.outlinedCardColors(),
                    border = BorderStroke(
                        if (sel) 2.dp else 1.dp,
                        if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
                    )
                ) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // With a null onClick the radio button only displays the state, and taps
                        // fall through to the card's onClick.
                        RadioButton(selected = sel, onClick = null)
                        Column(Modifier.padding(start = 12.dp)) {
                            Text(age.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                            Text(
                                age.note,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
            // Matches what finish does. A non-null choice is saved, and a null one keeps the
            // stored budget.
            Text(
                if (chosen != null) "Continue uses the one selected." else
                    "If you don't choose, your analysis settings stay as they are.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "You'll see this screen once. To read it again or run the speed test " +
                        "(about a minute), use the Help menu. You can change the depths any time " +
                        "in Preferences → Analysis.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Starts as null until the flow emits, so nothing is drawn here at first.
            val settings by app.settings.settings.collectAsState(null)
            // The line appears only once settings have loaded and speedTestLine returns a non-null
            // string for them.
            settings?.let(::speedTestLine)?.let { line ->
                Text(line, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
            ) {
                // Both buttons save through finish. They differ only in the callback run after the
                // save.
                Button(onClick = { finish(onSpeedTest) }) { Text("Test now") }
                OutlinedButton(onClick = { finish(onDone) }) { Text("Continue") }
            }
        }
    }
}
