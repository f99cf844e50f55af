/*
 * Holds every app preference as one immutable data class whose defaults are the first-run values,
 * plus getters and helpers that derive working values from those fields. Changes are made with
 * copy, so each change yields a new snapshot. withPlan returns a whole new Settings, but
 * withSetQuizNext and withTopXFiled return only the rebuilt set, which the caller must put back
 * with copy. Derived getters recompute on every access and cache nothing. Depths layer from the
 * base settings, to the per-match overrides, to the quiz's own overrides, and end in the dual
 * codes.
 *
 * Holds the fresh-install settings and helpers that decode the recorded GPU check, map depth codes
 * forward and render settings as text. The GPU check is one string: a setting, a '|', then a key.
 * Both gpuSetting and gpuOffReason parse that string and accept the key only through
 * gpuCheckValid, which compares it with the gpuCheckKey built from the network, processor
 * architecture and CPU name.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.AutoLabel
import com.pellevan.backgammonplyground.core.AverageBasis
import com.pellevan.backgammonplyground.core.CpuLevel
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.GameSearch
import com.pellevan.backgammonplyground.core.Labels
import com.pellevan.backgammonplyground.core.MistakeRate
import com.pellevan.backgammonplyground.core.MoveFilter
import com.pellevan.backgammonplyground.core.NewErrors
import com.pellevan.backgammonplyground.core.PureTdNet
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.cpuName
import com.pellevan.backgammonplyground.engine.EngineService

/**
 * All app settings in one immutable snapshot.
 */
data class Settings(
    val cpuLevel: CpuLevel = CpuLevel.MISTAKES,
    val matchLength: Int = 5,             // default 5-point match
    val useCube: Boolean = true,
    val jacoby: Boolean = true,
    val crawford: Boolean = true,
    val beavers: Boolean = false,
    val raccoons: Boolean = false,
    val mistakes: MistakeRate = MistakeRate.PR8,        // "Mistake rate" when cpuLevel == MISTAKES
    val opponentEngine: EngineKind = EngineKind.PURETD,
    val analysisEngine: EngineKind = EngineKind.PURETD,
    val cpuAnalysis: Boolean = true,
    val playerName: String = "Player",
    val meFirstInFiles: Boolean = true,     // put you (the player) on top of .mat exports
    val checkerPlies: Int = 3,
    val moveFilter: MoveFilter = MoveFilter.WIDE,   // checker-play candidate filter
    val cubePlies: Int = 4,
    val cubeFast: Boolean = false,
    val gpuGames: Boolean = false,          // GPU MC games during live match analysis
    val gpuBackground: Boolean = false,
    val gpuLoad: Int = 100,
    val analysisBudget: Int = 1000,
    val budgetAsked: Boolean = false,
    val deepDiveAutoBest: Boolean = false,  // stagger: auto-expand the best move when a move is done
    val deepDiveStaggered: Boolean = false, // stagger: dive the top candidates only (initial slider below)
    val deepDiveInitial: Int = 1,           // stagger: how many candidates dive first
    val deepDiveClose: Float = 0.02f,       // stagger: close-decision threshold (equity gap)
    val deepDiveGridFill: GridFill = GridFill.SOLID,   // how trial cells fill in
    val deepDivePalette: DivePalette = DivePalette.STANDARD,  // colour scheme the dive uses
    val deepDiveCustomColours: String = "",     // custom palette, as a saved spec string
    val deepDiveCompare: Boolean = false,   // offer candidates neck and neck
    val deepDiveCompareMax: Int = 3,        // most at once
    val deepDiveCompareCut: Float = 0.10f,  // close only within this of the best
    val gpuCheck: String = "",              // last on-device GPU check, persisted so it survives restarts
    val matchChecker: Int = -1,             // per-match-length checker depth (< 0: unset)
    val matchCube: Int = -1,
    val quizOwnDepths: Boolean = false,     // let learning and quiz set their own depths
    val quizChecker: Int = -1,
    val quizCube: Int = -1,
    val searchVersion: Int = -1,   // search width era
    val quizMatchChecker: Int = -1,
    val quizMatchCube: Int = -1,
    val analysisLimit: Int = 15,      // moves shown
    val playLimit: Int = 5,           // moves shown during play
    val gamesOnErrorsOnly: Boolean = true,
    val backgroundGatesOnly: Boolean = true,
    val gamesGap: Float = 0.005f,
    val raceDepth: Int = 3,
    val quizReanalyze: Boolean = false,
    val quizLookAhead: Int = 2,
    val quizAnswerFirst: Boolean = true,
    val oppositeSwipe: Boolean = false,     // swipe the opposite way to vote
    val analysisIndicator: Boolean = false,
    val quizKeepForeign: Boolean = true,
    val averageBasis: AverageBasis = AverageBasis.ORIGINAL_AND_LAST,  // which equities the Average sums over
    val showCubeSpread: Boolean = false,    // the cube column's spread across its depths
    val shareChances: Boolean = true,       // show your side's chances in the shared view
    val blunderSort: BlunderSort = BlunderSort.BIGGEST,   // the Blunders tab's order
    val positionsSort: PositionsSort = PositionsSort.NEWEST,
    val autoFinishSpeed: AutoFinishSpeed = AutoFinishSpeed.S03,
    val autoFinishDepth: AutoFinishDepth = AutoFinishDepth.ONE,
    val manualDice: Boolean = false,        // enter each turn's dice instead of having the engine roll
    val manualDiceStats: Boolean = false,
    val feedback: FeedbackLevel = FeedbackLevel.ERRORS,
    val trainingMode: TrainingMode = TrainingMode.AFTER_GAME,
    val intuitionDepth: IntuitionDepth = IntuitionDepth.SAME, // Intuition training depth
    val pauseOnMistake: Boolean = true,
    val bestMoveArrows: Boolean = false,
    val gameSummary: Boolean = true,
    val autoRoll: Boolean = true,
    val autoConfirm: Boolean = false,       // confirm committed moves automatically
    val autoForced: Boolean = true,         // apply forced moves automatically
    val animation: AnimationSpeed = AnimationSpeed.NORMAL,
    val showPips: Boolean = true,
    val shareDark: Boolean = false,         // render shared images dark
    val meter: MeterMode = MeterMode.OFF,       // winning-chances meter
    val analysisTiming: AnalysisTiming = AnalysisTiming.BACKGROUND,
    val autoBearOff: Boolean = false,       // bear off automatically
    val cpuArrows: CpuArrows = CpuArrows.UNTIL_MOVE,
    val confirmDouble: Boolean = true,      // confirm before offering a double
    val confirmPass: Boolean = true,        // confirm before passing a cube
    val blunderList: BlunderListLevel = BlunderListLevel.BLUNDERS,
    val errorsMode: ErrorsMode = ErrorsMode.MANUAL,     // new-errors threshold
    val errorMin: Float = 0.08f,
    val adaptiveRatio: Float = 0.9f,
    val topX: Int = 3,                     // how many best moves a verdict stores
    val excludedKeep: Int = 50,            // excluded positions to keep
    val topXFiled: Set<String> = emptySet(), // "id:topX", bounded to the newest 30
    val errorsSort: ErrorsSort = ErrorsSort.SPLIT,
    val fileMarked: Boolean = true,
    val setQuizNext: Set<String> = emptySet(),    // "id:index:count", bounded to the newest 50
    val quizCorrect: QuizCorrect = QuizCorrect.NOT_ERROR,
    val quizFixedError: Float = 0.04f,
    val quizAdaptiveRatio: Float = 0.2f,
    val quizNeutral: QuizNeutral = QuizNeutral.NOT_BLUNDER,
    val quizNeutralFixedError: Float = 0.08f,
    val quizNeutralAdaptiveRatio: Float = 0.5f,
    val trainingPlan: TrainingPlan = TrainingPlan.CUSTOM,
    val quizRepeat: Boolean = false,
    val quizMyCube: QuizMyCube = QuizMyCube.FULL,
    val quizTheirCube: QuizTheirCube = QuizTheirCube.TAKE_PASS,
    val quizAutoDelete: Boolean = false,  // delete on a streak of right answers
    val quizDeleteAt: Int = 3,
    val quizLearned: Boolean = true,
    val learnedKeep: Int = 50,
    val quickQuiz: String = "",
    val quickQuizRight: Boolean = true,
    val boardTheme: BoardTheme = BoardTheme.GRAY,
    val checkerSide: CheckerSide = CheckerSide.FIRST,
    val checkerStyle: CheckerStyle = CheckerStyle.RIMMED,
    val customBoards: List<CustomBoard?> = List(4) { null },   // four slots, empty until saved
    val customSlot: Int = 0,                             // the board last edited
    val mirrorBoard: Boolean = false,
    val welcomeSeen: String = "",
    val gameThreads: Int = 0,     // 0 = pick automatically
    val backgroundThreads: Int = 0,
    val analyzeDuringPlay: Boolean = true,
    val backgroundPriority: BackgroundPriority = BackgroundPriority.LOW,
    val puretdNet: PureTdNet = PureTdNet.WIDE,
    val cubefulCheckers: Boolean = true,    // find the best move under cubeful outcomes
    val slowModes: Boolean = false,         // offer depths that are slow on this device
    val crawfordSign: Boolean = true,
    val errorUnit: ErrorUnit = ErrorUnit.EQ,
    val appTheme: AppTheme = AppTheme.SYSTEM,
    val quickCubeCheck: QuickCubeCheck = QuickCubeCheck.OFF,
    val quizLabels: Boolean = true,
    val speedTestAt: Long = 0L,
    val speedTestResult: String = "",
    val speedTestTimes: String = "",
    val railRight: Boolean = true,
    val onBoardMoveButtons: Boolean = false,
    val libraryMax: Int = 100,
    val libraryFilter: String = "",
    val librarySort: LibrarySort = LibrarySort.NEWEST,
    val gameQuiz: String = "",
    val scoreAway: Boolean = false,
    val pastPositions: Boolean = true,
    val labelsOff: Set<String> = emptySet(),          // built-in labels switched off
    val myLabels: List<String> = emptyList(), // your own tags
    val syncDeviceId: String = "",
    val syncLabelsAt: Long = 0L,
    val syncBoardsAt: Long = 0L,
    val blunderFilter: Set<String> = emptySet(),
    val positionsFilter: Set<String> = emptySet(),
    val learnedFilter: Set<String> = emptySet(),
    val learnedSort: PositionsSort = PositionsSort.NEWEST,  // newest first
    val builtInFolders: Boolean = false,
    val folders074: Boolean = false,
) {
    /** The label keys to apply to a new position: built-ins not greyed in Settings, plus yours. */
    val labelKeys: List<String>
        get() = AutoLabel.entries.filter { it.name !in labelsOff }.map { it.name } + myLabels.map { Labels.myKey(it) }

    /** Keep only the label keys still offered, plus ids. */
    fun visible(keys: Set<String>): Set<String> {
        // labelKeys is a getter that rebuilds its list on each read, so it is turned into a set
        // once here rather than searched for every key.
        val offered = labelKeys.toSet()
        // A key survives if it is still offered or if Labels.isId accepts it, so ids pass whatever
        // labelsOff and myLabels hold. A built-in named in labelsOff, or a dropped personal tag,
        // is removed from the result.
        return keys.filterTo(HashSet()) { it in offered || Labels.isId(it) }
    }

    /** Apply a training plan; a plan with a level sets the detection level it names. */
    fun withPlan(plan: TrainingPlan): Settings {
        // A plan whose level is null changes only trainingPlan. Any other field, including earlier
        // detection levels, is left as it was.
        val level = plan.level
        // With a level, the same number feeds both errorMin and quizFixedError, and quizCorrect
        // becomes FIXED. For example, a plan at 0.04 makes newErrorsMin 0.04 in manual mode, and a
        // quiz answer counts as right up to 0.04 given away.
        return if (level == null) copy(trainingPlan = plan) else copy(
            // a plan that sets the level switches listing to automatic, unless you had dialled it by hand
            errorsMode = if (errorsMode == ErrorsMode.MANUAL) ErrorsMode.MANUAL else ErrorsMode.AUTOMATIC,
            errorMin = level, quizCorrect = QuizCorrect.FIXED, quizFixedError = level, trainingPlan = plan,
        )
    }

    /** Whether an answer giving away this much counts as right. */
    fun quizRight(error: Float, average: Float?): Boolean = when (quizCorrect) {
        // Severity comes from XgRules. An answer is right whenever its error does not reach ERROR
        // severity, so anything graded below ERROR passes.
        QuizCorrect.NOT_ERROR -> !XgRules.severity(error).atLeast(Severity.ERROR)
        // Only the best move passes. Any error under 0.0005 is treated as zero.
        QuizCorrect.BEST_ONLY -> error < 0.0005f
        // The bound is inclusive. With quizFixedError 0.04, an error of exactly 0.04 is right.
        QuizCorrect.FIXED -> error <= quizFixedError
        // average may be null here and is passed straight to NewErrors.adaptiveThreshold along
        // with the 0.02 floor and the ratio. quizNeedsAverage tells callers when this branch, or
        // the neutral one, will read it.
        QuizCorrect.ADAPTIVE -> error <= NewErrors.adaptiveThreshold(0.02f, quizAdaptiveRatio, average)
    }

    /** Where the neutral band ends, in points given away. */
    fun quizNeutralLevel(average: Float?): Float = when (quizNeutral) {
        // A fixed 0.02, the same number used as the floor of the adaptive thresholds and of
        // newErrorsMin.
        QuizNeutral.NOT_ERROR -> 0.02f
        // A fixed 0.08, matching the default quizNeutralFixedError and errorMin.
        QuizNeutral.NOT_BLUNDER -> 0.08f
        // Uses the stored slider value unchanged. Nothing here keeps it above the right threshold.
        QuizNeutral.FIXED -> quizNeutralFixedError
        // Same formula as the adaptive right rule, with its own ratio. The default ratios are 0.2
        // for right and 0.5 for neutral.
        QuizNeutral.ADAPTIVE -> NewErrors.adaptiveThreshold(0.02f, quizNeutralAdaptiveRatio, average)
    }

    /** Right, neutral or wrong for this error. */
    fun quizVerdict(error: Float, average: Float?): QuizVerdict = when {
        // Right is tested first, so an error inside both bands is RIGHT. For example, with FIXED
        // 0.04 and a neutral level of 0.02, an error of 0.03 is RIGHT and 0.05 is WRONG, and
        // NEUTRAL can never occur.
        quizRight(error, average) -> QuizVerdict.RIGHT
        // Inclusive upper bound. With right at 0.04 and neutral at 0.08, an error of 0.06 or of
        // exactly 0.08 is NEUTRAL, and 0.09 is WRONG.
        error <= quizNeutralLevel(average) -> QuizVerdict.NEUTRAL
        else -> QuizVerdict.WRONG
    }

    /** Whether either rule reads your own average. */
    val quizNeedsAverage: Boolean get() = quizCorrect == QuizCorrect.ADAPTIVE || quizNeutral == QuizNeutral.ADAPTIVE

    /** How small a move counts as a new error: the slider when manual, else a fixed floor. */
    val newErrorsMin: Float
        get() = if (errorsMode == ErrorsMode.MANUAL) errorMin else 0.02f

    /** The saved index and count for a set, 0 to 0 if none. */
    fun setQuizNextOf(id: Long): Pair<Int, Int> =
        setQuizNext.firstNotNullOfOrNull { entry ->
            val parts = entry.split(':')
            // Entries read as "id:index:count". The id must equal the number's string exactly, and
            // the first matching entry wins. A missing or unparsable index or count reads as 0, so
            // "42:7:20" gives (7, 20) for id 42, "42:x" gives (0, 0), and an entry with no colon
            // is skipped.
            if (parts.size < 2 || parts[0] != id.toString()) null
            else (parts[1].toIntOrNull() ?: 0) to (parts.getOrNull(2)?.toIntOrNull() ?: 0)
        } ?: (0 to 0)

    /** The set state with one entry updated, trimmed to the newest 50. */
    fun withSetQuizNext(id: Long, index: Int, count: Int): Set<String> =
        (setQuizNext.filterNot { it.startsWith("$id:") } + "$id:$index:$count")
            .sortedByDescending { it.substringBefore(':').toLongOrNull() ?: 0L }
            .take(50).toSet()
    /** The Top X a game was filed with, 0 if never. */
    fun topXFiledOf(id: Long): Int =
        topXFiled.firstNotNullOfOrNull { entry ->
            val parts = entry.split(':')
            // Needs exactly two parts, so an entry with extra colons never matches. An unparsable
            // count also ends as 0 through the elvis below.
            if (parts.size == 2 && parts[0] == id.toString()) parts[1].toIntOrNull() else null
        } ?: 0

    /** The filed-at map with one game updated, trimmed to the newest 30. */
    fun withTopXFiled(id: Long, count: Int): Set<String> =
        (topXFiled.filterNot { it.startsWith("$id:") } + "$id:$count")
            .sortedByDescending { it.substringBefore(':').toLongOrNull() ?: 0L }
            .take(30).toSet()

    // The plies and candidate filter come straight from checkerPlies and moveFilter.
    // offered(slowModes) then receives whether slow depths are allowed on this device.
    val checkerDepth: Depth get() = Depth(checkerPlies, moveFilter).offered(slowModes)
    // The FAST filter applies only when cubeFast is on and cubePlies is above 1. So cubePlies 1
    // with cubeFast still uses ALL.
    val cubeDepth: Depth get() = Depth(cubePlies, if (cubeFast && cubePlies > 1) MoveFilter.FAST else MoveFilter.ALL).offered(slowModes)

    /** Checker depth for a match, from [matchChecker] when it is set. */
    fun checkerDepth(match: Boolean): Depth = if (match && matchChecker >= 0) Depth.of(matchChecker).offered(slowModes) else checkerDepth

    // A negative matchCube means unset. Money play (match false) always ignores the override and
    // returns cubeDepth.
    fun cubeDepth(match: Boolean): Depth = if (match && matchCube >= 0) Depth.of(matchCube).offered(slowModes) else cubeDepth

    /** The quiz's own depth when set; otherwise the settings depth. */
    fun quizCheckerDepth(match: Boolean): Depth =
        if (quizOwnDepths && (if (match) quizMatchChecker else quizChecker) >= 0)
            // The match flag picks quizMatchChecker or quizChecker. The override applies only when
            // quizOwnDepths is on and that value is 0 or more, and a null result falls back to the
            // ordinary checkerDepth(match), which may itself use matchChecker.
            Depth.of(if (match) quizMatchChecker else quizChecker).offered(slowModes) ?: checkerDepth(match)
        else checkerDepth(match)

    // Mirrors quizCheckerDepth for the cube, drawing on quizMatchCube, quizCube and
    // cubeDepth(match).
    fun quizCubeDepth(match: Boolean): Depth =
        if (quizOwnDepths && (if (match) quizMatchCube else quizCube) >= 0)
            // The same fallback chain applies. A null from the quiz depth goes to
            // cubeDepth(match), and from there, when matchCube is unset, to cubeDepth.
            Depth.of(if (match) quizMatchCube else quizCube).offered(slowModes) ?: cubeDepth(match)
        else cubeDepth(match)

    /** Dual code of the money-game depth and the match depth. */
    val checkerCode: Int get() = Depth.dual(checkerDepth.code, checkerDepth(true).code)
    // Packs the money cube depth and the match cube depth into one Int through Depth.dual. When
    // matchCube is unset, both halves come from the same cubePlies and cubeFast.
    val cubeCode: Int get() = Depth.dual(cubeDepth.code, cubeDepth(true).code)

    /** Depth for play during the game, when intuition training uses its own depth. */
    val playCheckerCode: Int
        get() = intuitionPlies?.let { Depth(it, moveFilter).offered(slowModes).code } ?: checkerCode
    // intuitionPlies is set only when training is IMMEDIATE and intuitionDepth has more than 0
    // plies. The checker code then uses those plies with moveFilter and the cube code uses Depth
    // with those plies alone. Both give a single Depth code, where the fallbacks give a dual code.
    val playCubeCode: Int
        get() = intuitionPlies?.let { Depth(it).offered(slowModes).code } ?: cubeCode

    /** Depths for automatic finish; above 1 ply the checker play uses the narrow filter. */
    val autoCheckerCode: Int
        get() = with(autoFinishDepth.plies) { if (this <= 1) Depth(1).code else Depth(this, MoveFilter.NARROW).code }
    // The cube takes the auto-finish plies as they are. Checker play instead lifts 0 plies to
    // Depth(1) and switches to the NARROW filter above 1 ply, so 3 plies becomes Depth(3, NARROW)
    // for checkers but Depth(3) for the cube.
    val autoCubeCode: Int get() = Depth(autoFinishDepth.plies).code

    /** The intuition depth while you train immediately, else none. */
    private val intuitionPlies: Int? get() = intuitionDepth.plies.takeIf { it > 0 && trainingMode == TrainingMode.IMMEDIATE }

    /** Whether play runs without feedback during the game. */
    val quietPlay: Boolean get() =
        trainingMode == TrainingMode.AFTER_GAME ||
            (trainingMode == TrainingMode.IMMEDIATE && feedback == FeedbackLevel.OFF)
}

/** Number of custom slots. */
const val CUSTOM_SLOTS = 4

/** Settings of a fresh install. */
val NEW_INSTALL = Settings(
    puretdNet = PureTdNet.COMPACT,
    moveFilter = MoveFilter.FAST,
    gpuGames = true,
)
private const val GPU_CODE_102_107 = "17056f7bc687"
// GPU codes whose checks are treated as giving the same games.
private val GPU_CODE_SAME_GAMES = setOf(GPU_CODE_102_107, "3f23f7f327da", "7da79f923330")

// Key naming the GPU code, network, architecture and processor a GPU check was made for.
fun gpuCheckKey(net: PureTdNet) = "g1466371b52f7/${net.name}/${System.getProperty("os.arch")}/${cpuName()}"

// Whether a recorded check key still applies to this network and computer.
fun gpuCheckValid(key: String, net: PureTdNet): Boolean {
    if (key == gpuCheckKey(net)) return true
    if ("1466371b52f7" !in GPU_CODE_SAME_GAMES) return false
    if (key.substringAfter('/') != gpuCheckKey(net).substringAfter('/')) return false
    val code = key.substringBefore('/')
    return code == "g699d23e2258d" || (code.startsWith("g") && code.drop(1) in GPU_CODE_SAME_GAMES) ||
        code.toIntOrNull()?.let { it in 102..104 } == true
}

/** Why GPU game play is off, in plain language; null when it is not requested or a valid setting exists. */
fun Settings.gpuOffReason(net: PureTdNet = this.puretdNet): String? {
    // A valid recorded setting means GPU play is not off, so no reason is given.
    if (!gpuGames || gpuSetting(net) != null) return null
    // Without a '|' the key is empty, which gpuCheckValid rejects unless it matches exactly.
    val key = gpuCheck.substringAfter('|', "")
    return if (gpuCheck.isEmpty()) "never checked"
    else if (!gpuCheckValid(key, net)) "the last check was for other GPU code, network or computer ($key)"
    else "the last check found no exact setting faster than the processor"
}

/** The GPU setting recorded in `gpuCheck`, if its check is still valid; null otherwise. */
fun Settings.gpuSetting(net: PureTdNet = this.puretdNet): EngineService.GpuSetting? {
    // The limit of 2 keeps any later '|' inside the key; text without a '|' gives null.
    val (setting, key) = gpuCheck.split('|', limit = 2).takeIf { it.size == 2 } ?: return null
    if (!gpuCheckValid(key, net)) return null
    // The setting must be exactly two space-separated tokens, for example "1 4" gives
    // GpuSetting(true, "4").
    val (gpuGames, thr2) = setting.split(' ').takeIf { it.size == 2 } ?: return null
    return EngineService.GpuSetting(gpuGames == "1", thr2)
}

/**
 * Negative codes and codes without a search pass through unchanged; a non-TRoller search with
 * games is replaced by the depth 3 FAST code.
 */
fun successorCode(code: Int): Int {
    if (code < 0) return code
    val s = Depth.of(code).search ?: return code
    return if (!GameSearch.isTRoller(s) && s.games != 0) Depth(3, MoveFilter.FAST).code else code
}

/** Plain-text summary of the settings, one top-level field per line, without the player name. */
fun settingsReport(s: Settings): String {
    // Relies on the data class toString form "Settings(name=value, ...)".
    val text = s.toString().removePrefix("Settings(").removeSuffix(")")
    val out = StringBuilder()
    var depth = 0
    var start = 0
    // Appends the text from start to end as one line, skipping blanks and the player name and
    // spacing the first '='.
    fun field(end: Int) {
        val f = text.substring(start, end).trim()
        if (f.isNotEmpty() && !f.startsWith("playerName=")) out.append(f.replaceFirst("=", " = ")).append('\n')
    }
    // Split only at commas outside nested brackets.
    for (i in text.indices) {
        // For "a=1, b=X(c=2, d=3)" the comma inside X is at depth 1, so the output is "a = 1" and
        // "b = X(c=2, d=3)".
        when (text[i]) {
            '(', '[', '{' -> depth++
            ')', ']', '}' -> depth--
            ',' -> if (depth == 0) {
                field(i)
                start = i + 1
            }
        }
    }
    // The last field has no trailing comma, so it is written after the loop.
    field(text.length)
    return out.toString()
}
