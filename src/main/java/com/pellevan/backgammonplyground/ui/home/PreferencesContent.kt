/*
 * The Preferences dialog: a list of the SettingsGroup sections on the left and the chosen
 * section's settings on the right. The shown section is the shell's preferencesGroup, so
 * openPreferences(group) opens the dialog on it. Every control reads the settings collected from
 * the store and writes a change through changeSetting, which updates the store in the app scope;
 * the engine and the other screens follow the store. Data work (clearing, autofilters, labels,
 * learned positions, the GPU check, compacting the database) runs in the app scope too, so it
 * finishes even if the dialog is closed.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.room.useWriterConnection
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.AutoLabel
import com.pellevan.backgammonplyground.core.AverageBasis
import com.pellevan.backgammonplyground.core.Labels
import com.pellevan.backgammonplyground.core.MoveFilter
import com.pellevan.backgammonplyground.core.PureTdNet
import com.pellevan.backgammonplyground.data.AnalysisTiming
import com.pellevan.backgammonplyground.data.AnimationSpeed
import com.pellevan.backgammonplyground.data.AppTheme
import com.pellevan.backgammonplyground.data.AutoFinishDepth
import com.pellevan.backgammonplyground.data.AutoFinishSpeed
import com.pellevan.backgammonplyground.data.BackgroundPriority
import com.pellevan.backgammonplyground.data.BoardTheme
import com.pellevan.backgammonplyground.data.CUSTOM_SLOTS
import com.pellevan.backgammonplyground.data.CategoryCount
import com.pellevan.backgammonplyground.data.CheckerSide
import com.pellevan.backgammonplyground.data.CheckerStyle
import com.pellevan.backgammonplyground.data.CpuArrows
import com.pellevan.backgammonplyground.data.CustomBoard
import com.pellevan.backgammonplyground.data.ErrorUnit
import com.pellevan.backgammonplyground.data.ErrorsMode
import com.pellevan.backgammonplyground.data.ErrorsSort
import com.pellevan.backgammonplyground.data.FeedbackLevel
import com.pellevan.backgammonplyground.data.IntuitionDepth
import com.pellevan.backgammonplyground.data.MeterMode
import com.pellevan.backgammonplyground.data.QuickCubeCheck
import com.pellevan.backgammonplyground.data.QuizCorrect
import com.pellevan.backgammonplyground.data.QuizMyCube
import com.pellevan.backgammonplyground.data.QuizNeutral
import com.pellevan.backgammonplyground.data.QuizTheirCube
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.data.TrainingMode
import com.pellevan.backgammonplyground.data.TrainingPlan
import com.pellevan.backgammonplyground.data.gpuCheckKey
import com.pellevan.backgammonplyground.data.gpuOffReason
import com.pellevan.backgammonplyground.data.vacuumDatabase
import com.pellevan.backgammonplyground.showMessage
import com.pellevan.backgammonplyground.ui.board.BoardPreview
import com.pellevan.backgammonplyground.ui.board.BoardThemes
import com.pellevan.backgammonplyground.ui.board.Swatches
import com.pellevan.backgammonplyground.ui.board.argb
import com.pellevan.backgammonplyground.ui.components.AnalysisLevelPicker
import com.pellevan.backgammonplyground.ui.components.AnalysisNowSection
import com.pellevan.backgammonplyground.ui.components.LabelsDialog
import com.pellevan.backgammonplyground.ui.components.desktopVerticalScroll
import com.pellevan.backgammonplyground.ui.deepdive.DiveColourSettings
import com.pellevan.backgammonplyground.ui.shell.ShellState
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Writes one change to the stored settings; the engine and every screen follow the store. */
internal fun PlyGroundApp.changeSetting(transform: (Settings) -> Settings): Job =
    appScope.launch { settings.update(transform) }

/** Reloads the autofilters listed under My positions: every folder with a label filter. */
internal suspend fun positionsSettingsReload(app: PlyGroundApp, filters: MutableState<List<CategoryCount>>) {
    // Favourites is keyed by a marker, not by labels, so it is no autofilter.
    filters.value = app.positions.categories().filter { it.filter != null && it.filter != "favourites" }
}

/** Runs the GPU self test, keeps its report in gpu-check.txt and records the setting it found. */
internal suspend fun runGpuCheck(app: PlyGroundApp): String {
    // This suspends until the engine's self test has produced its whole report.
    val report = app.engine.gpuCheck()
    // The report is written to the file before it is parsed, so it is kept even when it has no
    // BEST line.
    app.gpuCheckFile.writeText(report)
    // The report ends with "BEST <setting>" or "BEST none (why)"; no setting is recorded as none.
    val best = report.lines().lastOrNull { it.startsWith("BEST ") }?.removePrefix("BEST ")?.trim()
    // If the last "BEST " line is "BEST a", the stored setting is "a". If it is "BEST none (why)",
    // or no such line exists and best is null, the stored setting is "none".
    val setting = best?.takeUnless { it.startsWith("none") } ?: "none"
    // The stored value is the setting, a bar, and gpuCheckKey of the network held in the settings
    // at write time. For example, "a|" followed by that key.
    app.settings.update { it.copy(gpuCheck = "$setting|${gpuCheckKey(it.puretdNet)}") }
    // The log shows the raw best text, which is "null" when the report had no BEST line.
    AppLog.i("GPU check: BEST $best")
    // The whole report goes back to the caller; the Engine section shows it trimmed under its
    // button.
    return report
}

/** The colours of a custom board that can be edited, in the order shown. */
private val BOARD_PARTS = listOf(
    Part("Frame", { it.frame }, { b, v -> b.copy(frame = v) }),
    Part("Surface", { it.surface }, { b, v -> b.copy(surface = v) }),
    Part("Light points", { it.pointLight }, { b, v -> b.copy(pointLight = v) }),
    Part("Dark points", { it.pointDark }, { b, v -> b.copy(pointDark = v) }),
    Part("My checkers", { it.mine }, { b, v -> b.copy(mine = v) }),
    Part("Their checkers", { it.theirs }, { b, v -> b.copy(theirs = v) }),
    Part("Numbers", { it.numbers }, { b, v -> b.copy(numbers = v) }),
    Part("Highlight", { it.highlight }, { b, v -> b.copy(highlight = v) }),
)

/**
 * The Preferences dialog's content, opened on [ShellState.preferencesGroup].
 */
@Composable
fun PreferencesContent(app: PlyGroundApp, shell: ShellState) {
    // Nothing is drawn until the settings have loaded.
    val s = app.settings.settings.collectAsState(null).value ?: return
    // Each control writes through changeSetting. The Job it returns is dropped, so no control
    // waits for the store before it redraws.
    val set: ((Settings) -> Settings) -> Unit = { app.changeSetting(it) }
    Row(Modifier.fillMaxSize()) {
        // The left column is a fixed 220 dp wide and lists the groups in the order SettingsGroup
        // declares them.
        Column(Modifier.width(220.dp).fillMaxHeight().padding(8.dp)) {
            // A click only sets shell.preferencesGroup. Because the right pane reads that same
            // field, it recomposes on the chosen group.
            SettingsGroup.entries.forEach { g ->
                NavigationDrawerItem(
                    label = { Text(g.title) },
                    selected = shell.preferencesGroup == g,
                    onClick = { shell.preferencesGroup = g },
                )
            }
        }
        // The right pane takes the rest of the width and scrolls by itself, so a long section
        // never moves the group list.
        Column(
            Modifier.weight(1f).fillMaxHeight().desktopVerticalScroll().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(shell.preferencesGroup.title, style = MaterialTheme.typography.titleLarge)
            // Each SettingsGroup entry has a branch here, and each section gets the loaded
            // settings s and the shared set writer.
            when (shell.preferencesGroup) {
                SettingsGroup.TRAINING -> Training(s, set)
                // The Analysis section only raises the shell's speedTestOpen flag; the speed test
                // dialog is drawn by whatever reads that flag.
                SettingsGroup.ANALYSIS -> Analysis(s, set) { shell.speedTestOpen = true }
                SettingsGroup.ENGINE -> Engine(app, s, set)
                SettingsGroup.PLAY -> Play(s, set)
                SettingsGroup.DISPLAY -> Display(s, set)
                SettingsGroup.QUIZ -> Quiz(app, s, set)
                SettingsGroup.POSITIONS -> Positions(app, s, set)
                SettingsGroup.DEEP_DIVE -> DeepDive(s, set)
                SettingsGroup.DATA -> Data(app, s, set)
            }
        }
    }
}

/**
 * The Training section. Some controls appear only for certain modes, and the hidden ones keep
 * their stored values.
 */
@Composable
private fun Training(s: Settings, set: ((Settings) -> Settings) -> Unit) {
    // The note under the chips is the description of the mode that is stored now, so it changes as
    // soon as the store does.
    Choice("When mistakes are shown", TrainingMode.entries, s.trainingMode, { it.label }, s.trainingMode.description) { v ->
        set { it.copy(trainingMode = v) }
    }
    // These controls are drawn only in IMMEDIATE mode. Switching to another mode hides them but
    // leaves their stored values as they were.
    if (s.trainingMode == TrainingMode.IMMEDIATE) {
        Choice("Feedback during play", FeedbackLevel.entries, s.feedback, { it.label }) { v -> set { it.copy(feedback = v) } }
        Choice("Intuition training depth", IntuitionDepth.entries, s.intuitionDepth, { it.label }) { v ->
            set { it.copy(intuitionDepth = v) }
        }
        Toggle("Pause on a mistake", s.pauseOnMistake) { v -> set { it.copy(pauseOnMistake = v) } }
    }
    Toggle("Show the best move with arrows", s.bestMoveArrows) { v -> set { it.copy(bestMoveArrows = v) } }
    Toggle("Summary after each game", s.gameSummary) { v -> set { it.copy(gameSummary = v) } }

    // The heading starts the settings that decide which mistakes are filed as new errors.
    Heading("New errors")
    // A plan with a level sets the detection level and the quiz's rule together.
    Choice("Training plan", TrainingPlan.entries, s.trainingPlan, { it.label }) { v -> set { it.withPlan(v) } }
    // The chosen mode decides which single parameter is offered below.
    Choice("Which mistakes become new errors", ErrorsMode.entries, s.errorsMode, { it.label }) { v ->
        set { it.copy(errorsMode = v) }
    }
    // Only the chosen mode's parameter is shown. MANUAL is a slider from 0.02 to 0.2 shown as eq3,
    // so 0.05 reads "0.050". ADAPTIVE runs from 0.5 to 1.5 shown as pct, so 0.75 reads "75 %".
    // AUTOMATIC has no parameter.
    when (s.errorsMode) {
        ErrorsMode.MANUAL -> Level("Smallest error kept", s.errorMin, 0.02f..0.2f, { eq3(it) }) { v -> set { it.copy(errorMin = v) } }
        ErrorsMode.ADAPTIVE -> Level("Share of your average error", s.adaptiveRatio, 0.5f..1.5f, { pct(it) }) { v ->
            set { it.copy(adaptiveRatio = v) }
        }
        // TOP_X offers the whole numbers 1 to 10 as chips.
        ErrorsMode.TOP_X -> Choice("Mistakes kept per match", (1..10).toList(), s.topX, { "$it" }) { v -> set { it.copy(topX = v) } }
        ErrorsMode.AUTOMATIC -> {}
    }
    // Only 20, 50, 100 and 200 are offered. A stored value outside this list leaves no chip
    // selected.
    Choice("Excluded positions kept", listOf(20, 50, 100, 200), s.excludedKeep, { "$it" }) { v -> set { it.copy(excludedKeep = v) } }
    // The sort applies to the New errors folders under My positions.
    Choice("New errors folders", ErrorsSort.entries, s.errorsSort, { it.label }) { v -> set { it.copy(errorsSort = v) } }
    // This toggle always shows, whatever errorsMode is chosen.
    Toggle("File the positions you mark, too", s.fileMarked) { v -> set { it.copy(fileMarked = v) } }
}

/**
 * The Analysis section has two depth pickers that share one engine field, then the speed, time
 * limit and match-analysis settings.
 */
@Composable
private fun Analysis(s: Settings, set: ((Settings) -> Settings) -> Unit, onSpeedTest: () -> Unit) {
    Heading("Unlimited games")
    // Both pickers read and write the same analysisEngine, so choosing an engine here also changes
    // it under Matches. This picker shows checkerDepth and cubeDepth, and writes them back as
    // plain ply fields.
    AnalysisLevelPicker(s.analysisEngine, { e -> set { it.copy(analysisEngine = e) } }, s.checkerDepth, s.cubeDepth, { c, k ->
        // Unlimited games keep plain plies: the checker filter and whether the cube runs fast.
        set { it.copy(checkerPlies = c.plies, moveFilter = c.filter, cubePlies = k.plies, cubeFast = k.filter == MoveFilter.FAST) }
    })
    // This heading starts the second picker, which is for match play.
    Heading("Matches")
    // The match picker reads the depths with the true flag and stores the picked levels as codes
    // in matchChecker and matchCube, not as plies.
    AnalysisLevelPicker(s.analysisEngine, { e -> set { it.copy(analysisEngine = e) } }, s.checkerDepth(true), s.cubeDepth(true), { c, k ->
        set { it.copy(matchChecker = c.code, matchCube = k.code) }
    }, match = true)

    // This heading starts the budget, the speed test and the two time limits.
    Heading("Speed")
    // AnalysisBudget.of turns the stored milliseconds into an entry for the selection and the
    // note; a chip writes back its ms value.
    Choice("How long an analysis may take", AnalysisBudget.entries, AnalysisBudget.of(s.analysisBudget), { it.title },
        AnalysisBudget.of(s.analysisBudget).note) { v -> set { it.copy(analysisBudget = v.ms) } }
    // This line shows only when speedTestLine gives text for the current settings.
    speedTestLine(s)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    // The button only calls the callback; this section does not draw the test itself.
    OutlinedButton(onSpeedTest) { Text("Engine speed test…") }
    // The limits are whole seconds, shown with an "s" suffix. A stored value not among the chips
    // leaves none selected.
    Choice("Time limit of an analysis", listOf(5, 10, 15, 30, 60), s.analysisLimit, { "$it s" }) { v -> set { it.copy(analysisLimit = v) } }
    // The play limit is separate from the analysis limit above.
    Choice("Time limit during play", listOf(2, 5, 10, 15), s.playLimit, { "$it s" }) { v -> set { it.copy(playLimit = v) } }

    // This heading starts the settings for when and what the match analysis covers.
    Heading("Match analysis")
    // The note is the description of the timing that is stored now.
    Choice("Analysis of your matches", AnalysisTiming.entries, s.analysisTiming, { it.label }, s.analysisTiming.description) { v ->
        set { it.copy(analysisTiming = v) }
    }
    // Like every toggle in this section, it writes one boolean field through set.
    Toggle("Analyze during play", s.analyzeDuringPlay) { v -> set { it.copy(analyzeDuringPlay = v) } }
    // reanalyzeMatch reads this same flag from the store when it marks a match for analysis.
    Toggle("Analyze the computer's decisions too", s.cpuAnalysis) { v -> set { it.copy(cpuAnalysis = v) } }
    // Each QuickCubeCheck entry gets one chip, labelled with its label.
    Choice("Quick cube check", QuickCubeCheck.entries, s.quickCubeCheck, { it.label }) { v -> set { it.copy(quickCubeCheck = v) } }
}

/**
 * The Engine section covers the network, depths, thread counts, T-Roller games and the GPU, plus
 * the GPU self test.
 */
@Composable
private fun Engine(app: PlyGroundApp, s: Settings, set: ((Settings) -> Settings) -> Unit) {
    // The note explains the network that is stored now. The GPU check's stored key is built from
    // this field too.
    Choice("Network", PureTdNet.entries, s.puretdNet, { it.label }, s.puretdNet.note) { v -> set { it.copy(puretdNet = v) } }
    // This toggle writes cubefulCheckers.
    Toggle("Best move under cubeful outcomes", s.cubefulCheckers) { v -> set { it.copy(cubefulCheckers = v) } }
    // This toggle writes slowModes.
    Toggle("Offer depths that are slow on this computer", s.slowModes) { v -> set { it.copy(slowModes = v) } }
    // Race depth is 1 to 4, labelled as plies, for example "3-ply".
    Choice("Race depth", (1..4).toList(), s.raceDepth, { "$it-ply" }) { v -> set { it.copy(raceDepth = v) } }
    // 0 lets the engine pick: all cores in a game, its default for the background.
    val threads = listOf(0) + listOf(1, 2, 4, 8, 16, 32).filter { it < app.engine.cores } + app.engine.cores
    // The thread list is 0 ("Auto"), then each of 1, 2, 4, 8, 16 and 32 strictly below the core
    // count, then the core count itself. With 6 cores that gives 0, 1, 2, 4, 6. With 8 cores it
    // gives 0, 1, 2, 4, 8, because the strict filter keeps 8 from appearing twice.
    Choice("Threads during a game", threads, s.gameThreads, { if (it == 0) "Auto" else "$it" }) { v -> set { it.copy(gameThreads = v) } }
    // The background analysis is offered the same list as the game. Its "Auto" means the engine's
    // own default for the background.
    Choice("Threads of the background analysis", threads, s.backgroundThreads, { if (it == 0) "Auto" else "$it" }) { v ->
        set { it.copy(backgroundThreads = v) }
    }
    // Each BackgroundPriority entry gets one chip.
    Choice("Background priority", BackgroundPriority.entries, s.backgroundPriority, { it.label }) { v ->
        set { it.copy(backgroundPriority = v) }
    }

    // This heading starts the T-Roller settings.
    Heading("T-Roller games")
    // This toggle writes gamesOnErrorsOnly.
    Toggle("Games only on errors", s.gamesOnErrorsOnly) { v -> set { it.copy(gamesOnErrorsOnly = v) } }
    // This toggle writes backgroundGatesOnly.
    Toggle("Background analysis: games only at the gates", s.backgroundGatesOnly) { v -> set { it.copy(backgroundGatesOnly = v) } }
    // The gap slider runs from 0 to 0.05 and is shown with three decimals, so 0.01 reads "0.010".
    Level("Gap that counts as close", s.gamesGap, 0f..0.05f, { eq3(it) }) { v -> set { it.copy(gamesGap = v) } }

    // This heading starts the GPU settings, the status line and the self test.
    Heading("GPU")
    // This toggle writes gpuGames.
    Toggle("Play the games on the GPU", s.gpuGames) { v -> set { it.copy(gpuGames = v) } }
    // This toggle writes gpuBackground.
    Toggle("Lend the GPU to the background analysis", s.gpuBackground) { v -> set { it.copy(gpuBackground = v) } }
    // The GPU load is a percentage chosen from four steps, from 25 to 100.
    Choice("GPU load", listOf(25, 50, 75, 100), s.gpuLoad, { "$it %" }) { v -> set { it.copy(gpuLoad = v) } }
    // The engine's gpuState is followed by the reason from gpuOffReason, when that reason is not
    // null.
    Text("GPU: ${app.engine.gpuState}" + (s.gpuOffReason()?.let { "; off because $it" } ?: ""),
        style = MaterialTheme.typography.bodySmall)
    // The report and the busy flag live in this composition, while the check runs in the app
    // scope. If the section is left mid-check, the check still writes its file and setting, but
    // its text is not shown when the section comes back.
    var report by remember { mutableStateOf<String?>(null) }
    // The busy flag only guards this button.
    var checking by remember { mutableStateOf(false) }
    // The button is disabled while checking, so it cannot start a second check while one is
    // running.
    OutlinedButton({
        // The flag is raised before the launch, so the label changes on the next frame.
        checking = true
        // The check runs in the app scope, so closing the dialog does not stop it.
        app.appScope.launch {
            // Any error thrown by the check becomes the shown text, "GPU check failed: " followed
            // by its message.
            report = runCatching { runGpuCheck(app) }.getOrElse { "GPU check failed: ${it.message}" }
            // The flag is cleared after both success and failure, which re-enables the button.
            checking = false
        }
    }, enabled = !checking) { Text(if (checking) "Checking the GPU…" else "Check the GPU") }
    // The report is trimmed only for display; the file keeps it as written.
    report?.let { Text(it.trim(), style = MaterialTheme.typography.bodySmall) }
}

/**
 * The Play section holds the name field, the file order, the move helpers, manual dice and
 * autofinish.
 */
@Composable
private fun Play(s: Settings, set: ((Settings) -> Settings) -> Unit) {
    // The field keeps its own text, so typing never waits for the store.
    var name by remember { mutableStateOf(s.playerName) }
    // Each keystroke updates the field's own text and writes playerName to the store. The text is
    // remembered without a key, so a name changed elsewhere while this section is open does not
    // reach the field.
    OutlinedTextField(name, { v -> name = v; set { it.copy(playerName = v) } }, label = { Text("Your name") }, singleLine = true)
    // historyScreenSelectedFiles reads this flag when it builds .mat files.
    Toggle("Put me first in .mat files", s.meFirstInFiles) { v -> set { it.copy(meFirstInFiles = v) } }
    // Each AnimationSpeed entry gets one chip.
    Choice("Animation", AnimationSpeed.entries, s.animation, { it.label }) { v -> set { it.copy(animation = v) } }
    // Each CpuArrows entry gets one chip.
    Choice("Arrows of the computer's move", CpuArrows.entries, s.cpuArrows, { it.label }) { v -> set { it.copy(cpuArrows = v) } }
    // Each MeterMode entry gets one chip.
    Choice("Winning chances meter", MeterMode.entries, s.meter, { it.label }) { v -> set { it.copy(meter = v) } }
    // This toggle writes autoConfirm.
    Toggle("Confirm moves automatically", s.autoConfirm) { v -> set { it.copy(autoConfirm = v) } }
    // This toggle writes autoForced.
    Toggle("Play forced moves automatically", s.autoForced) { v -> set { it.copy(autoForced = v) } }
    // This toggle writes autoBearOff.
    Toggle("Bear off automatically", s.autoBearOff) { v -> set { it.copy(autoBearOff = v) } }
    // This toggle writes manualDice. The toggle below depends on it.
    Toggle("Enter the dice yourself", s.manualDice) { v -> set { it.copy(manualDice = v) } }
    // The statistics toggle shows only while manual dice are on. Turning dice entry off keeps its
    // stored value.
    if (s.manualDice) Toggle("Count games with entered dice in statistics", s.manualDiceStats) { v ->
        set { it.copy(manualDiceStats = v) }
    }
    // Each AutoFinishSpeed entry gets one chip.
    Choice("Autofinish: pause between moves", AutoFinishSpeed.entries, s.autoFinishSpeed, { it.label }) { v ->
        set { it.copy(autoFinishSpeed = v) }
    }
    // Each AutoFinishDepth entry gets one chip.
    Choice("Autofinish: depth", AutoFinishDepth.entries, s.autoFinishDepth, { it.label }) { v -> set { it.copy(autoFinishDepth = v) } }
}

/**
 * The Display section holds the themes, a preview, the custom board editor and the board and score
 * display toggles.
 */
@Composable
private fun Display(s: Settings, set: ((Settings) -> Settings) -> Unit) {
    // Each AppTheme entry gets one chip.
    Choice("Theme", AppTheme.entries, s.appTheme, { it.label }) { v -> set { it.copy(appTheme = v) } }
    // Each BoardTheme entry gets one chip; CUSTOM opens the slot editor below the preview.
    Choice("Board", BoardTheme.entries, s.boardTheme, { it.label }) { v -> set { it.copy(boardTheme = v) } }
    // The preview is drawn from the palette of the current settings, with the checker side and
    // style applied, so it follows every change once the store updates.
    BoardPreview(BoardThemes.palette(s).colors(s.checkerSide, s.checkerStyle), Modifier.size(160.dp, 110.dp))
    // The slot editor is drawn only while the CUSTOM board theme is chosen.
    if (s.boardTheme == BoardTheme.CUSTOM) CustomBoards(s, set)
    // Each CheckerStyle entry gets one chip.
    Choice("Checkers", CheckerStyle.entries, s.checkerStyle, { it.label }) { v -> set { it.copy(checkerStyle = v) } }
    // The FIRST entry is labelled "First colour" and every other entry "Second colour".
    Choice("My checkers", CheckerSide.entries, s.checkerSide, { if (it == CheckerSide.FIRST) "First colour" else "Second colour" }) { v ->
        set { it.copy(checkerSide = v) }
    }
    // This toggle writes mirrorBoard.
    Toggle("Mirror the board", s.mirrorBoard) { v -> set { it.copy(mirrorBoard = v) } }
    // This toggle writes railRight.
    Toggle("Side panel on the right", s.railRight) { v -> set { it.copy(railRight = v) } }
    // This toggle writes showPips.
    Toggle("Show pip counts", s.showPips) { v -> set { it.copy(showPips = v) } }
    // This toggle writes scoreAway.
    Toggle("Match score as away", s.scoreAway) { v -> set { it.copy(scoreAway = v) } }
    // This toggle writes crawfordSign.
    Toggle("Crawford and DMP sign", s.crawfordSign) { v -> set { it.copy(crawfordSign = v) } }
    // This toggle writes pastPositions.
    Toggle("Arrows to past positions", s.pastPositions) { v -> set { it.copy(pastPositions = v) } }
    // This toggle writes showCubeSpread.
    Toggle("Cube column: spread across its depths", s.showCubeSpread) { v -> set { it.copy(showCubeSpread = v) } }
    // Each ErrorUnit entry gets one chip.
    Choice("Error unit", ErrorUnit.entries, s.errorUnit, { it.label }) { v -> set { it.copy(errorUnit = v) } }
    // This toggle writes shareDark.
    Toggle("Shared pictures dark", s.shareDark) { v -> set { it.copy(shareDark = v) } }
    // This toggle writes shareChances.
    Toggle("Shared pictures show your chances", s.shareChances) { v -> set { it.copy(shareChances = v) } }
}

/** The custom board slots: an empty slot starts from the board last shown; each part takes a swatch. */
@Composable
private fun CustomBoards(s: Settings, set: ((Settings) -> Settings) -> Unit) {
    // There is one chip per slot from 0 up to CUSTOM_SLOTS. An empty slot is labelled by its
    // position counted from one, so slot 0 reads "Board 1".
    Choice("My boards", (0 until CUSTOM_SLOTS).toList(), s.customSlot,
        { s.customBoards.getOrNull(it)?.name ?: "Board ${it + 1}" }) { v -> set { it.copy(customSlot = v) } }
    // The slot is read once per composition. The save function and the buttons below write into
    // this slot.
    val slot = s.customSlot
    // The board is null when the slot is empty or lies beyond the stored list.
    val board = s.customBoards.getOrNull(slot)
    // Writes the board into its slot, keeping the list at CUSTOM_SLOTS entries.
    fun save(b: CustomBoard) = set { st ->
        st.copy(customBoards = List(CUSTOM_SLOTS) { i -> if (i == slot) b else st.customBoards.getOrNull(i) })
    }
    // For an empty slot, the button saves a board built from the GRAY palette and named after the
    // slot, such as "Board 2" for slot 1.
    if (board == null) {
        OutlinedButton({ save(BoardThemes.toCustom(BoardThemes.palette(BoardTheme.GRAY), "Board ${slot + 1}")) }) {
            Text("Make this board")
        }
        // The early return keeps the name field and swatches from being drawn for an empty slot.
        return
    }
    // The name text is keyed by slot, so choosing another slot resets the field to that board's
    // name.
    var name by remember(slot) { mutableStateOf(board.name) }
    // Each keystroke saves the whole board with the new name into its slot.
    OutlinedTextField(name, { name = it; save(board.copy(name = it)) }, label = { Text("Name") }, singleLine = true)
    // The parts are shown in BOARD_PARTS order, each with the name of the swatch nearest its
    // colour.
    BOARD_PARTS.forEach { part ->
        Text("${part.label}: ${Swatches.nearestName(part.get(board))}", style = MaterialTheme.typography.bodySmall)
        // Each part gets one row of 22 dp swatch circles that wraps as needed.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The swatch equal to the part's colour gets a 2 dp border, and the others a 1 dp
            // border. A click saves this board with only that part replaced.
            Swatches.all.forEach { (_, v) ->
                Box(
                    Modifier.size(22.dp).background(argb(v), CircleShape)
                        .border(if (part.get(board) == v) 2.dp else 1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                        .clickable { save(part.set(board, v)) },
                )
            }
        }
    }
}

/**
 * The Quiz section holds the scoring rules, answering, learned positions and the quiz's own
 * depths.
 */
@Composable
private fun Quiz(app: PlyGroundApp, s: Settings, set: ((Settings) -> Settings) -> Unit) {
    // The chosen rule decides whether a slider follows. Other entries show none.
    Choice("An answer is right when it is", QuizCorrect.entries, s.quizCorrect, { it.label }) { v -> set { it.copy(quizCorrect = v) } }
    when (s.quizCorrect) {
        // FIXED runs from 0 to 0.12 with three decimals. ADAPTIVE runs from 5 % to 100 % of your
        // average error.
        QuizCorrect.FIXED -> Level("Right up to", s.quizFixedError, 0f..0.12f, { eq3(it) }) { v -> set { it.copy(quizFixedError = v) } }
        QuizCorrect.ADAPTIVE -> Level("Share of your average error", s.quizAdaptiveRatio, 0.05f..1f, { pct(it) }) { v ->
            set { it.copy(quizAdaptiveRatio = v) }
        }
        else -> {}
    }
    // The neutral rule works like the right-answer rule above but has its own fields and wider
    // ranges.
    Choice("An answer is neutral when it is", QuizNeutral.entries, s.quizNeutral, { it.label }) { v -> set { it.copy(quizNeutral = v) } }
    // Only FIXED and ADAPTIVE bring a slider. Every other entry shows nothing.
    when (s.quizNeutral) {
        // The neutral slider runs from 0 to 0.2.
        QuizNeutral.FIXED -> Level("Neutral up to", s.quizNeutralFixedError, 0f..0.2f, { eq3(it) }) { v ->
            set { it.copy(quizNeutralFixedError = v) }
        }
        // The adaptive neutral share runs from 5 % to 150 %.
        QuizNeutral.ADAPTIVE -> Level("Share of your average error", s.quizNeutralAdaptiveRatio, 0.05f..1.5f, { pct(it) }) { v ->
            set { it.copy(quizNeutralAdaptiveRatio = v) }
        }
        else -> {}
    }
    // Each QuizMyCube entry gets one chip.
    Choice("Your cube decisions", QuizMyCube.entries, s.quizMyCube, { it.label }) { v -> set { it.copy(quizMyCube = v) } }
    // Each QuizTheirCube entry gets one chip.
    Choice("Their doubles", QuizTheirCube.entries, s.quizTheirCube, { it.label }) { v -> set { it.copy(quizTheirCube = v) } }
    // This toggle writes quizAnswerFirst.
    Toggle("Answer before the analysis shows", s.quizAnswerFirst) { v -> set { it.copy(quizAnswerFirst = v) } }
    // From 0 to 4 positions can be analyzed ahead; 0 is offered as "0".
    Choice("Positions analyzed ahead", (0..4).toList(), s.quizLookAhead, { "$it" }) { v -> set { it.copy(quizLookAhead = v) } }
    // This toggle writes quizReanalyze.
    Toggle("Analyze obsolete positions again", s.quizReanalyze) { v -> set { it.copy(quizReanalyze = v) } }
    // This toggle writes quizKeepForeign.
    Toggle("Keep analyses read from XG or GNU files", s.quizKeepForeign) { v -> set { it.copy(quizKeepForeign = v) } }
    // This toggle writes quizRepeat.
    Toggle("Repeat wrong answers", s.quizRepeat) { v -> set { it.copy(quizRepeat = v) } }

    // This heading starts the settings for when a position counts as learned and leaves the quiz.
    Heading("Learned positions")
    // This toggle writes quizAutoDelete. The two controls below depend on it.
    Toggle("Take a position out after a streak of right answers", s.quizAutoDelete) { v -> set { it.copy(quizAutoDelete = v) } }
    // The streak length and the settle button show only while auto-delete is on.
    if (s.quizAutoDelete) {
        // A streak is 2 to 6 right answers in a row.
        Choice("Right answers in a row", (2..6).toList(), s.quizDeleteAt, { "$it" }) { v -> set { it.copy(quizDeleteAt = v) } }
        // The button passes the streak count and the settings from this composition to
        // settleAtBalance in the app scope, so the work finishes even if the dialog closes.
        TextButton({ app.appScope.launch { settleAtBalance(app, s.quizDeleteAt, s) } }) {
            Text("Take out the positions already at ${s.quizDeleteAt}")
        }
    }
    // This toggle writes quizLearned.
    Toggle("Move to Learned instead of deleting", s.quizLearned) { v -> set { it.copy(quizLearned = v) } }
    // This control does not use set: it writes the limit and then trims in one coroutine, so
    // trimming runs only after the new limit is stored.
    Choice("Learned positions kept", listOf(20, 50, 100, 200, 500), s.learnedKeep, { "$it" }) { v ->
        // Lowering the number trims the list at once.
        app.appScope.launch {
            // The update is awaited before the trim.
            app.settings.update { it.copy(learnedKeep = v) }
            // The trim gets the chosen number, not the stored value.
            trimLearned(app, v)
        }
    }

    // This heading starts the quiz's optional depths.
    Heading("Depths")
    // This toggle writes quizOwnDepths. The pickers below depend on it.
    Toggle("The quiz has its own depths", s.quizOwnDepths) { v -> set { it.copy(quizOwnDepths = v) } }
    // The quiz's own pickers show only while this is on; the codes stay stored when it is turned
    // off.
    if (s.quizOwnDepths) {
        // This label marks the first picker, for unlimited games.
        Text("Unlimited games", style = MaterialTheme.typography.bodySmall)
        // The engine chip here writes the same analysisEngine as the Analysis section, while the
        // depths go to the quiz's own code fields.
        AnalysisLevelPicker(s.analysisEngine, { e -> set { it.copy(analysisEngine = e) } }, s.quizCheckerDepth(false), s.quizCubeDepth(false), { c, k ->
            set { it.copy(quizChecker = c.code, quizCube = k.code) }
        })
        // This label marks the second picker, for matches.
        Text("Matches", style = MaterialTheme.typography.bodySmall)
        // The match picker reads quizCheckerDepth(true) and quizCubeDepth(true) and writes the
        // quiz's match codes.
        AnalysisLevelPicker(s.analysisEngine, { e -> set { it.copy(analysisEngine = e) } }, s.quizCheckerDepth(true), s.quizCubeDepth(true), { c, k ->
            set { it.copy(quizMatchChecker = c.code, quizMatchCube = k.code) }
        }, match = true)
    }
}

/**
 * The Positions section holds your average, the autofilters with a builder for new ones, and your
 * labels.
 */
@Composable
private fun Positions(app: PlyGroundApp, s: Settings, set: ((Settings) -> Settings) -> Unit) {
    // Each AverageBasis entry gets one chip.
    Choice("Your average counts", AverageBasis.entries, s.averageBasis, { it.label }) { v -> set { it.copy(averageBasis = v) } }

    // This heading starts the list of autofilters and the builder for a new one.
    Heading("Autofilters")
    // The list starts empty and is filled once on entry. The same state holder is handed to each
    // action below.
    val filters = remember { mutableStateOf<List<CategoryCount>>(emptyList()) }
    // The effect is keyed on Unit, so it runs once per entry into this section.
    LaunchedEffect(Unit) { positionsSettingsReload(app, filters) }
    // There is one row per autofilter: its name, its count, an add switch and a remove button.
    filters.value.forEach { c ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The name and count take the row's free width.
            Column(Modifier.weight(1f)) {
                // This is the folder's name.
                Text(c.name)
                // The count is always shown in the plural, even for a single position.
                Text("${c.count} positions", style = MaterialTheme.typography.bodySmall)
            }
            // This label belongs to the switch that follows.
            Text("Add new ones", style = MaterialTheme.typography.bodySmall)
            // The switch shows the autoAdd state as last loaded; a change runs setAutoAddAction in
            // the app scope.
            Switch(c.autoAdd, { v -> app.appScope.launch { setAutoAddAction(app, c, v, filters) } }, Modifier.padding(horizontal = 8.dp))
            // Remove runs at once in the app scope, without asking first.
            TextButton({ app.appScope.launch { removeAutofilterAction(app, c, filters) } }) { Text("Remove") }
        }
    }
    // The chosen labels live only in this composition and are not stored in settings.
    var labels by remember { mutableStateOf(emptySet<String>()) }
    // The mistake level starts at ERRORS each time the section is opened.
    var level by remember { mutableStateOf(AutofilterLevel.ERRORS) }
    // This flag is true while the label picker is open.
    var picking by remember { mutableStateOf(false) }
    // The preview name comes from the chosen labels joined with the level's keys, the same set
    // that Add uses.
    Text("New autofilter: " + Labels.folderName(labels + level.keys), style = MaterialTheme.typography.bodyMedium)
    // Choosing a level changes only the local state; nothing is written until Add.
    Choice("Mistakes", AutofilterLevel.entries, level, { it.label }) { level = it }
    // The two buttons sit side by side with 8 dp between them.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // This button opens the label picker.
        OutlinedButton({ picking = true }) { Text("Labels…") }
        // Add builds the filter before the labels are cleared, adds it in the app scope, then
        // empties the labels and keeps the level.
        OutlinedButton({
            val filter = labels + level.keys
            app.appScope.launch { addAutofilterAction(app, Labels.folderName(filter), filter, filters) }
            labels = emptySet()
        }) { Text("Add") }
    }
    // The mistake size is chosen above, so the size labels are left out of the dialog.
    if (picking) LabelsDialog(
        s.labelKeys.filter { Labels.auto(it) != AutoLabel.ERROR && Labels.auto(it) != AutoLabel.BLUNDER }, labels,
        { picking = false },
    ) { labels = it; picking = false }

    // This heading starts the built-in label switch and the list of your own labels.
    Heading("Labels")
    // This flag is true while the built-in labels dialog is open.
    var offering by remember { mutableStateOf(false) }
    // This button opens the built-in labels dialog.
    OutlinedButton({ offering = true }) { Text("Built-in labels…") }
    // The dialog starts with every built-in label except those in labelsOff, and the confirmed set
    // is stored inverted. With labels A, B, C and labelsOff {B}, the dialog opens on {A, C};
    // confirming {A} stores labelsOff {B, C}.
    if (offering) LabelsDialog(AutoLabel.entries.map { it.name }, AutoLabel.entries.map { it.name }.toSet() - s.labelsOff,
        { offering = false }) { on ->
        set { it.copy(labelsOff = AutoLabel.entries.map { a -> a.name }.toSet() - on) }
        // The dialog closes after the write is launched.
        offering = false
    }
    // There is one editable row for each of your labels, in stored order.
    s.myLabels.forEach { name -> MyLabel(app, name, set) }
}

/** One of your own labels: rename it or delete it, here and on every position. */
@Composable
private fun MyLabel(app: PlyGroundApp, name: String, set: ((Settings) -> Settings) -> Unit) {
    // The text is keyed by the label's name, so after a rename the row starts again from the new
    // name.
    var text by remember(name) { mutableStateOf(name) }
    // Each row holds a text field and two buttons.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Typing only changes the local text; nothing is saved until Rename.
        OutlinedTextField(text, { text = it }, Modifier.weight(1f), singleLine = true)
        // Rename is enabled only when the trimmed text is not blank and differs from the name, so
        // " x " for the label "x" stays disabled. Settings are updated before the positions. The
        // distinct call folds a rename onto an existing label into one entry.
        TextButton({
            // Only the trimmed text is used.
            val to = text.trim()
            // The rename runs in the app scope.
            app.appScope.launch {
                // The distinct call folds duplicates into one entry.
                app.settings.update { st -> st.copy(myLabels = st.myLabels.map { if (it == name) to else it }.distinct()) }
                // The positions are relabelled from the old key to the new one.
                renameLabelAction(app, Labels.myKey(name), Labels.myKey(to))
            }
        }, enabled = text.isNotBlank() && text.trim() != name) { Text("Rename") }
        // Delete removes the label from settings and then from every position, without asking
        // first.
        TextButton({
            // The delete runs in the app scope.
            app.appScope.launch {
                // The label leaves the settings list first.
                app.settings.update { st -> st.copy(myLabels = st.myLabels - name) }
                // Then every position drops the label's key.
                deleteLabelAction(app, Labels.myKey(name))
            }
        }) { Text("Delete") }
    }
}

/**
 * The DeepDive section holds the auto-open, the first-dive count, the closeness slider, the
 * neck-and-neck offer and the dive colours.
 */
@Composable
private fun DeepDive(s: Settings, set: ((Settings) -> Settings) -> Unit) {
    // This toggle writes deepDiveAutoBest.
    Toggle("Open the best move when a move is done", s.deepDiveAutoBest) { v -> set { it.copy(deepDiveAutoBest = v) } }
    // From 1 to 4 candidates dive first.
    Choice("Candidates that dive first", (1..4).toList(), s.deepDiveInitial, { "$it" }) { v -> set { it.copy(deepDiveInitial = v) } }
    // The closeness slider runs from 0 to 0.1 with three decimals.
    Level("A decision is close within", s.deepDiveClose, 0f..0.1f, { eq3(it) }) { v -> set { it.copy(deepDiveClose = v) } }
    // This toggle writes deepDiveCompare. The two controls below depend on it.
    Toggle("Offer candidates neck and neck", s.deepDiveCompare) { v -> set { it.copy(deepDiveCompare = v) } }
    // The limit and the cut show only while the neck-and-neck offer is on.
    if (s.deepDiveCompare) {
        // From 2 to 5 candidates can be compared at once.
        Choice("Most at once", (2..5).toList(), s.deepDiveCompareMax, { "$it" }) { v -> set { it.copy(deepDiveCompareMax = v) } }
        // The cut runs from 0.01 to 0.3.
        Level("Only within this of the best", s.deepDiveCompareCut, 0.01f..0.3f, { eq3(it) }) { v -> set { it.copy(deepDiveCompareCut = v) } }
    }
    // The dive colours get the same settings and writer as every other control.
    DiveColourSettings(s, set)
}

/**
 * The Data section holds the analysis-now block, the library size, one clear button per data kind
 * and the compact button.
 */
@Composable
private fun Data(app: PlyGroundApp, s: Settings, set: ((Settings) -> Settings) -> Unit) {
    // The analysis-now block needs only app.
    AnalysisNowSection(app)
    // This heading starts the library limit and the data tools.
    Heading("Data")
    // The limit is one of five fixed sizes.
    Choice("Matches kept in the Match Library", listOf(50, 100, 200, 500, 1000), s.libraryMax, { "$it" }) { v ->
        set { it.copy(libraryMax = v) }
    }
    // The kind being asked about; while it is null no dialog shows.
    var asking by remember { mutableStateOf<ClearKind?>(null) }
    // Each clear button only opens its confirm dialog.
    ClearKind.entries.forEach { kind -> TextButton({ asking = kind }) { Text(kind.title) } }
    // The compact button runs in the app scope and asks nothing first.
    TextButton({
        app.appScope.launch {
            // A VACUUM returns no row, so its step() is false on success: only a thrown error fails.
            val ok = runCatching { app.database.useWriterConnection { vacuumDatabase(it) } }.isSuccess
            // The message reports only whether the call threw.
            showMessage(if (ok) "The database is compacted." else "The database could not be compacted.")
        }
    }) { Text("Compact the database") }
    // The confirm dialog is for the chosen kind.
    asking?.let { kind ->
        // Only game records can be limited to older ones; null clears all.
        var days by remember(kind) { mutableStateOf<Int?>(null) }
        // Dismissing clears asking, which closes the dialog.
        AlertDialog(
            onDismissRequest = { asking = null },
            title = { Text(kind.question) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // This is the kind's explanation.
                    Text(kind.text)
                    // Only GAME_RECORDS offers an age. For example, "Older than 90 days" passes
                    // 90, and "All" passes null. The days are reset per kind by remember(kind).
                    if (kind == ClearKind.GAME_RECORDS) Choice("Which", listOf(null, 30, 90, 365), days,
                        { if (it == null) "All" else "Older than $it days" }) { days = it }
                }
            },
            confirmButton = {
                TextButton({
                    // The dialog closes first. The kind and days are already captured for the
                    // coroutine.
                    asking = null
                    app.appScope.launch {
                        // For every kind but game records, days stays null.
                        clearData(kind, app, days)
                        // The log gets the kind's button text.
                        AppLog.i("Data and help: ${kind.button}")
                        // The message is shown after clearData returns.
                        showMessage("Done: ${kind.title}")
                    }
                }) { Text(kind.button) }
            },
            dismissButton = { TextButton({ asking = null }) { Text("Cancel") } },
        )
    }
}

/** A section's sub-heading. */
@Composable
private fun Heading(text: String) {
    // The divider sits 8 dp below the previous control.
    HorizontalDivider(Modifier.padding(top = 8.dp))
    // The sub-heading uses the titleMedium style.
    Text(text, style = MaterialTheme.typography.titleMedium)
}

/** A setting that is on or off. */
@Composable
private fun Toggle(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles, as well as the switch itself; both call onChange with the opposite
    // value.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        // The title takes the row's free width.
        Text(title, Modifier.weight(1f))
        // The switch sits at the row's end.
        Switch(checked, onChange)
    }
}

/** A setting with a few values, one chip each; [note] explains the chosen one. */
@Composable
private fun <T> Choice(
    title: String, options: List<T>, selected: T, label: (T) -> String, note: String? = null, onSelect: (T) -> Unit,
) {
    // The title, the chips and the optional note are stacked 2 dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The title uses bodyMedium.
        Text(title, style = MaterialTheme.typography.bodyMedium)
        // The chips wrap onto new lines as needed.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selection is by equality. A stored value missing from the options leaves no chip
            // selected.
            options.forEach { o -> FilterChip(selected == o, { onSelect(o) }, label = { Text(label(o)) }) }
        }
        // The note is drawn only when it is not null.
        note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

/** A setting on a scale; the value is written when the slider is let go. */
@Composable
private fun Level(
    title: String, value: Float, range: ClosedFloatingPointRange<Float>, format: (Float) -> String, onChange: (Float) -> Unit,
) {
    // The local value is keyed by the stored value, so it starts from the store and resets when
    // the store changes.
    var v by remember(value) { mutableStateOf(value) }
    // The label shows the local value, so it follows the drag.
    Text("$title: ${format(v)}", style = MaterialTheme.typography.bodyMedium)
    // Dragging moves only the local value; the store is written once, on release.
    Slider(v, { v = it }, Modifier.fillMaxWidth(), valueRange = range, onValueChangeFinished = { onChange(v) })
}

/**
 * Locale.US keeps a dot as the separator: 0.05 reads "0.050".
 */
private fun eq3(v: Float) = String.format(Locale.US, "%.3f", v)

/**
 * The value is scaled by 100 with no decimals, and %% prints a literal percent sign: 0.75 reads
 * "75 %".
 */
private fun pct(v: Float) = String.format(Locale.US, "%.0f %%", v * 100)
