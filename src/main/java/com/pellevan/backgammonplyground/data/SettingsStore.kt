/*
 * Maps a large Settings value to and from a Preferences DataStore file, using one typed key per
 * field. Reads go through read, which starts from NEW_INSTALL defaults when the store holds no
 * keys at all and from Settings() otherwise. It fills each field from its key or that default, and
 * clamps, migrates or rejects stored values along the way. The settings flow and reportText both
 * use read, so every consumer sees the same normalized view. Writes go through update, which reads
 * the current value, applies the caller's transform, stamps label and board changes with stamped,
 * and writes every field back inside one DataStore edit.
 */
package com.pellevan.backgammonplyground.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.core.edit
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.MistakeRate
import com.pellevan.backgammonplyground.core.MoveFilter
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Persists [Settings] in a Preferences DataStore backed by the given file.
 */
class SettingsStore(
    file: File,
) {
    /**
     * DataStore allows only one active instance per file in a process, so at most one
     * SettingsStore should exist for a given file at a time. The lambda hands back the same File
     * on every call.
     */
    private val dataStore: DataStore<Preferences> =
        PreferenceDataStoreFactory.create(produceFile = { file })

    /** Live settings; keys that were never stored fall back to defaults. */
    val settings: Flow<Settings> = dataStore.data.map { read(it) }

    /** The current settings as report text. */
    suspend fun reportText(): String = settingsReport(settings.first())

    /** Read-modify-write in one transaction. */
    suspend fun update(transform: (Settings) -> Settings) {
        // DataStore runs edit blocks one at a time and commits each block atomically, so two
        // concurrent update calls never interleave: the second sees the first's result in p. If
        // the transform throws, nothing is written and the exception reaches the caller.
        dataStore.edit { p ->
            val old = read(p)
            // old comes from read, so the transform sees clamped and migrated values, never raw
            // stored ones. stamped then compares old against the transform result; because both
            // sides went through the same normalization, a transform that returns its input
            // unchanged leaves the sync stamps alone.
            val s = stamped(old, transform(old))
            // Every field is written on each update, not only the changed ones, so after the first
            // update the store is never empty and read stops using NEW_INSTALL. Enums go in by
            // name: renaming a constant makes existing stored values unreadable, and enumFor then
            // returns the default.
            p[Keys.level] = s.cpuLevel.name
            // Numbers are stored as given, and the clamps live only in read. A value the transform
            // puts out of range, such as gpuLoad 20, is written as 20 and read back as 30, and the
            // next update then writes 30.
            p[Keys.length] = s.matchLength
            p[Keys.cube] = s.useCube
            p[Keys.jacoby] = s.jacoby
            p[Keys.crawford] = s.crawford
            p[Keys.beavers] = s.beavers
            p[Keys.raccoons] = s.raccoons
            // The MistakeRate fields are flattened into five separate keys and rebuilt
            // positionally in read. There its ply counts are clamped to 1..4, while the two rates
            // and maxMistake are kept as stored.
            p[Keys.errorRate] = s.mistakes.errors
            p[Keys.blunderRate] = s.mistakes.blunders
            p[Keys.mistakeCheckerPlies] = s.mistakes.checkerPlies
            p[Keys.mistakeCubePlies] = s.mistakes.cubePlies
            p[Keys.maxMistake] = s.mistakes.maxMistake
            p[Keys.cpuAnalysis] = s.cpuAnalysis
            // Only the engine constant's name is stored. read looks that name up and then takes
            // the constant's current property, so the value written here can differ from what the
            // next read yields.
            p[Keys.opponentEngine] = s.opponentEngine.name
            p[Keys.analysisEngine] = s.analysisEngine.name
            p[Keys.playerName] = s.playerName
            p[Keys.meFirstInFiles] = s.meFirstInFiles
            p[Keys.checkerPlies] = s.checkerPlies
            p[Keys.moveFilter] = s.moveFilter.name
            p[Keys.welcomeSeen] = s.welcomeSeen
            p[Keys.cubePlies] = s.cubePlies
            p[Keys.cubeFast] = s.cubeFast
            p[Keys.gpuGames] = s.gpuGames
            p[Keys.gpuBackground] = s.gpuBackground
            p[Keys.gpuLoad] = s.gpuLoad
            p[Keys.analysisBudget] = s.analysisBudget
            p[Keys.deepDiveAutoBest] = s.deepDiveAutoBest
            p[Keys.deepDiveStaggered] = s.deepDiveStaggered
            p[Keys.deepDiveClose] = s.deepDiveClose
            p[Keys.deepDiveGridFill] = s.deepDiveGridFill.name
            p[Keys.deepDivePalette] = s.deepDivePalette.name
            p[Keys.deepDiveCustomColours] = s.deepDiveCustomColours
            p[Keys.deepDiveInitial] = s.deepDiveInitial
            // The chosen flag is set to true on every update, so from the first update on, read
            // honours the stored deepDiveInitial. Before that, an initial value present without
            // the flag is ignored in favour of the default.
            p[Keys.deepDiveInitialChosen] = true
            p[Keys.deepDiveCompare] = s.deepDiveCompare
            p[Keys.deepDiveCompareMax] = s.deepDiveCompareMax
            p[Keys.deepDiveCompareCut] = s.deepDiveCompareCut
            p[Keys.budgetAsked] = s.budgetAsked
            p[Keys.gpuCheck] = s.gpuCheck
            // Stored as the raw number. read passes it through successorCode before it reaches
            // Settings, as it does for the two quiz match depths below.
            p[Keys.matchChecker] = s.matchChecker
            p[Keys.matchCube] = s.matchCube
            p[Keys.quizOwnDepths] = s.quizOwnDepths
            p[Keys.quizChecker] = s.quizChecker
            p[Keys.quizCube] = s.quizCube
            p[Keys.searchVersion] = s.searchVersion
            p[Keys.quizMatchChecker] = s.quizMatchChecker
            p[Keys.quizMatchCube] = s.quizMatchCube
            // Written unclamped; read limits it to 1..3600, so a stored 0 reads back as 1 and 7200
            // as 3600. playLimit below gets the same treatment.
            p[Keys.analysisLimit] = s.analysisLimit
            p[Keys.playLimit] = s.playLimit
            p[Keys.gamesOnErrorsOnly] = s.gamesOnErrorsOnly
            p[Keys.backgroundGatesOnly] = s.backgroundGatesOnly
            p[Keys.gamesGap] = s.gamesGap
            p[Keys.raceDepth] = s.raceDepth
            // Like deepDiveInitialChosen, this flag is always written true. However, read keeps
            // raceDepth only when it is also a member of Depth.RACE_DEPTHS, so a value outside
            // that set falls back to d.raceDepth even though it was written here.
            p[Keys.raceDepthChosen] = true
            p[Keys.quizReanalyze] = s.quizReanalyze
            p[Keys.quizLookAhead] = s.quizLookAhead
            p[Keys.quizAnswerFirst] = s.quizAnswerFirst
            p[Keys.oppositeSwipe] = s.oppositeSwipe
            p[Keys.analysisIndicator] = s.analysisIndicator
            p[Keys.quizKeepForeign] = s.quizKeepForeign
            p[Keys.averageBasis] = s.averageBasis.name
            p[Keys.showCubeSpread] = s.showCubeSpread
            p[Keys.shareChances] = s.shareChances
            p[Keys.blunderSort] = s.blunderSort.name
            p[Keys.positionsSort] = s.positionsSort.name
            p[Keys.autoFinish] = s.autoFinishSpeed.name
            p[Keys.autoFinishDepth] = s.autoFinishDepth.name
            p[Keys.intuitionDepth] = s.intuitionDepth.name
            p[Keys.manualDice] = s.manualDice
            p[Keys.manualDiceStats] = s.manualDiceStats
            p[Keys.feedback] = s.feedback.name
            p[Keys.trainingMode] = s.trainingMode.name
            p[Keys.pause] = s.pauseOnMistake
            p[Keys.bestArrows] = s.bestMoveArrows
            p[Keys.gameSummary] = s.gameSummary
            p[Keys.autoRoll] = s.autoRoll
            p[Keys.autoConfirm] = s.autoConfirm
            p[Keys.autoForced] = s.autoForced
            p[Keys.animation] = s.animation.name
            p[Keys.pips] = s.showPips
            p[Keys.shareDark] = s.shareDark
            // Only meter_mode is written, and the old show_meter boolean is never updated. Once
            // this key exists it alone decides meter, and the legacy toggle is ignored.
            p[Keys.meter] = s.meter.name
            p[Keys.analysisTiming] = s.analysisTiming.name
            p[Keys.autoBearOff] = s.autoBearOff
            p[Keys.cpuArrows] = s.cpuArrows.name
            p[Keys.confirmDouble] = s.confirmDouble
            p[Keys.confirmPass] = s.confirmPass
            p[Keys.blunderList] = s.blunderList.name
            p[Keys.errorsMode] = s.errorsMode.name
            // Once written, this value wins on read. For a store lacking it, read derives 0.02
            // when the stored list level is ERRORS and 0.08 otherwise, and it never uses
            // d.errorMin, even on a fresh install.
            p[Keys.errorMin] = s.errorMin
            p[Keys.adaptiveRatio] = s.adaptiveRatio
            p[Keys.topX] = s.topX
            p[Keys.excludedKeep] = s.excludedKeep
            p[Keys.topXFiled] = s.topXFiled
            p[Keys.errorsSort] = s.errorsSort.name
            p[Keys.fileMarked] = s.fileMarked
            // topXFiled and setQuizNext are written as native string sets. They read back as sets
            // with no encoding step, unlike the label and filter lists further down.
            p[Keys.setQuizNext] = s.setQuizNext
            p[Keys.quizCorrect] = s.quizCorrect.name
            p[Keys.quizFixedError] = s.quizFixedError
            p[Keys.quizAdaptiveRatio] = s.quizAdaptiveRatio
            p[Keys.quizNeutral] = s.quizNeutral.name
            p[Keys.quizNeutralFixedError] = s.quizNeutralFixedError
            p[Keys.quizNeutralAdaptiveRatio] = s.quizNeutralAdaptiveRatio
            p[Keys.trainingPlan] = s.trainingPlan.name
            p[Keys.quizRepeat] = s.quizRepeat
            p[Keys.quizMyCube] = s.quizMyCube.name
            p[Keys.quizTheirCube] = s.quizTheirCube.name
            p[Keys.quizAutoDelete] = s.quizAutoDelete
            p[Keys.quizDeleteAt] = s.quizDeleteAt
            p[Keys.quizLearned] = s.quizLearned
            p[Keys.learnedKeep] = s.learnedKeep
            p[Keys.quickQuiz] = s.quickQuiz
            p[Keys.quickQuizRight] = s.quickQuizRight
            p[Keys.theme] = s.boardTheme.name
            // Written by name, so FIRST or SECOND is stored. read recognises only SECOND and the
            // older RED as the second side; anything else, including a missing key, reads as FIRST
            // without consulting d.checkerSide.
            p[Keys.checker] = s.checkerSide.name
            p[Keys.checkerStyle] = s.checkerStyle.name
            // Boards are stored as one JSON string via appJson. read decodes it inside runCatching
            // and always yields exactly four slots: a stored list of two becomes [b0, b1, null,
            // null], and one of six keeps its first four. Text that fails to decode, including a
            // missing entry, falls back to d.customBoards.
            p[Keys.customBoards] = appJson.encodeToString(s.customBoards)
            // read clamps the slot to 0..3, the index range of the four board slots, so a stored 5
            // reads as 3 and a stored -1 as 0.
            p[Keys.customSlot] = s.customSlot
            p[Keys.mirror] = s.mirrorBoard
            // Thread counts are stored and read back unchanged, with no clamp on either side.
            p[Keys.gameThreads] = s.gameThreads
            p[Keys.backgroundThreads] = s.backgroundThreads
            p[Keys.analyzeDuringPlay] = s.analyzeDuringPlay
            p[Keys.backgroundPriority] = s.backgroundPriority.name
            p[Keys.puretdNet] = s.puretdNet.name
            p[Keys.cubefulCheckers] = s.cubefulCheckers
            p[Keys.slowModes] = s.slowModes
            p[Keys.crawfordSign] = s.crawfordSign
            p[Keys.errorUnit] = s.errorUnit.name
            p[Keys.appTheme] = s.appTheme.name
            p[Keys.quickCubeCheck] = s.quickCubeCheck.name
            p[Keys.quizLabels] = s.quizLabels
            p[Keys.speedTestAt] = s.speedTestAt
            p[Keys.speedTestResult] = s.speedTestResult
            p[Keys.speedTestTimes] = s.speedTestTimes
            p[Keys.railRight] = s.railRight
            p[Keys.onBoardMoveButtons] = s.onBoardMoveButtons
            p[Keys.libraryMax] = s.libraryMax
            p[Keys.libraryFilter] = s.libraryFilter
            p[Keys.librarySort] = s.librarySort.name
            p[Keys.gameQuiz] = s.gameQuiz
            p[Keys.scoreAway] = s.scoreAway
            p[Keys.pastPositions] = s.pastPositions
            // Lists are joined with newlines and split again by lines, which drops blank entries:
            // [a, "", b] is stored as a, empty, b on three lines and reads back as [a, b]. An
            // entry that itself contains a newline comes back as two entries. myLabels returns as
            // a List, keeping order and duplicates, while labelsOff returns as a Set.
            p[Keys.labelsOff] = s.labelsOff.joinToString("\n")
            p[Keys.myLabels] = s.myLabels.joinToString("\n")
            // syncLabelsAt and syncBoardsAt written here are the values after stamped. A change to
            // myLabels or customBoards therefore carries its new time into the store in the same
            // edit.
            p[Keys.syncDeviceId] = s.syncDeviceId
            p[Keys.syncLabelsAt] = s.syncLabelsAt
            p[Keys.syncBoardsAt] = s.syncBoardsAt
            // The three filters are joined in the set's iteration order, and read rebuilds them
            // with toSet, so neither order nor duplicates survive a round trip.
            p[Keys.blunderFilter] = s.blunderFilter.joinToString("\n")
            p[Keys.positionsFilter] = s.positionsFilter.joinToString("\n")
            p[Keys.learnedFilter] = s.learnedFilter.joinToString("\n")
            p[Keys.learnedSort] = s.learnedSort.name
            p[Keys.builtInFolders] = s.builtInFolders
            p[Keys.folders074] = s.folders074
        }
    }

    /**
     * Each key's string is the name on disk, and the Kotlin property name can differ, as with
     * railRight and panel_right. Renaming a property is harmless, but changing a string orphans
     * the data stored under the old one, and the field then falls back to its default on read.
     */
    private object Keys {
        val level = stringPreferencesKey("cpu_level")
        val length = intPreferencesKey("match_length")
        val cube = booleanPreferencesKey("use_cube")
        val jacoby = booleanPreferencesKey("jacoby")
        val crawford = booleanPreferencesKey("crawford")
        val beavers = booleanPreferencesKey("beavers")
        val raccoons = booleanPreferencesKey("raccoons")
        val cpuAnalysis = booleanPreferencesKey("analyze_cpu_on")
        val opponentEngine = stringPreferencesKey("opponent_engine")
        val analysisEngine = stringPreferencesKey("analysis_engine")
        val playerName = stringPreferencesKey("player_name")
        val meFirstInFiles = booleanPreferencesKey("me_first_in_files")
        val checkerPlies = intPreferencesKey("checker_plies")
        val moveFilter = stringPreferencesKey("move_filter")
        /**
         * welcomeSeen is held in a string key. update and read both pass it through untouched,
         * with no parsing or range check.
         */
        val welcomeSeen = stringPreferencesKey("welcome_shown_version")
        val cubePlies = intPreferencesKey("cube_plies")
        val cubeFast = booleanPreferencesKey("cube_fast")
        val gpuGames = booleanPreferencesKey("gpu_games")
        val gpuBackground = booleanPreferencesKey("gpu_background")
        val gpuLoad = intPreferencesKey("gpu_load")
        val analysisBudget = intPreferencesKey("analysis_budget")
        val deepDiveAutoBest = booleanPreferencesKey("deep_dive_auto_best")
        val deepDiveStaggered = booleanPreferencesKey("deep_dive_staggered")
        val deepDiveClose = floatPreferencesKey("deep_dive_close")
        val deepDiveGridFill = stringPreferencesKey("deep_dive_grid_fill")
        val deepDivePalette = stringPreferencesKey("deep_dive_palette")
        val deepDiveCustomColours = stringPreferencesKey("deep_dive_custom_colours")
        val deepDiveInitial = intPreferencesKey("deep_dive_initial")
        /**
         * Flag keys like this one are written but never placed in Settings. They exist only so
         * read can tell a value stored through update from one present without the flag.
         */
        val deepDiveInitialChosen = booleanPreferencesKey("deep_dive_initial_chosen")
        val deepDiveCompare = booleanPreferencesKey("deep_dive_compare")
        val deepDiveCompareMax = intPreferencesKey("deep_dive_compare_max")
        val deepDiveCompareCut = floatPreferencesKey("deep_dive_compare_cut")
        val budgetAsked = booleanPreferencesKey("budget_asked")
        val gpuCheck = stringPreferencesKey("gpu_check")
        val matchChecker = intPreferencesKey("match_checker_depth")
        val matchCube = intPreferencesKey("match_cube_depth")
        val quizOwnDepths = booleanPreferencesKey("quiz_own_depths")
        val quizChecker = intPreferencesKey("quiz_checker_depth")
        val quizCube = intPreferencesKey("quiz_cube_depth")
        val searchVersion = intPreferencesKey("search_version")
        val quizMatchChecker = intPreferencesKey("quiz_match_checker_depth")
        val quizMatchCube = intPreferencesKey("quiz_match_cube_depth")
        val analysisLimit = intPreferencesKey("analysis_limit_seconds")
        val playLimit = intPreferencesKey("play_limit_seconds")
        val gamesOnErrorsOnly = booleanPreferencesKey("games_on_errors_only")
        val backgroundGatesOnly = booleanPreferencesKey("background_gates_only")
        val gamesGap = floatPreferencesKey("games_gap")
        val raceDepth = intPreferencesKey("race_depth")
        val raceDepthChosen = booleanPreferencesKey("race_depth_chosen")
        val quizReanalyze = booleanPreferencesKey("quiz_reanalyze")
        val quizLookAhead = intPreferencesKey("quiz_look_ahead")
        val quizAnswerFirst = booleanPreferencesKey("quiz_answer_first")
        val oppositeSwipe = booleanPreferencesKey("opposite_swipe")
        val analysisIndicator = booleanPreferencesKey("analysis_indicator")
        val quizKeepForeign = booleanPreferencesKey("quiz_keep_foreign")
        val averageBasis = stringPreferencesKey("average_basis")
        val showCubeSpread = booleanPreferencesKey("show_cube_spread")
        val shareChances = booleanPreferencesKey("share_chances")
        val errorRate = floatPreferencesKey("mistake_errors")
        val blunderRate = floatPreferencesKey("mistake_blunders")
        val mistakeCheckerPlies = intPreferencesKey("mistake_checker_plies")
        val mistakeCubePlies = intPreferencesKey("mistake_cube_plies")
        val maxMistake = floatPreferencesKey("mistake_max")
        val blunderSort = stringPreferencesKey("blunder_sort")
        val positionsSort = stringPreferencesKey("positions_sort")
        val autoFinish = stringPreferencesKey("autofinish_speed")
        val autoFinishDepth = stringPreferencesKey("autofinish_depth")
        val intuitionDepth = stringPreferencesKey("intuition_depth")
        val manualDice = booleanPreferencesKey("manual_dice")
        val manualDiceStats = booleanPreferencesKey("manual_dice_stats")
        val feedback = stringPreferencesKey("feedback")
        val trainingMode = stringPreferencesKey("training_mode")
        val pause = booleanPreferencesKey("pause_on_mistake")
        val bestArrows = booleanPreferencesKey("best_move_arrows")
        val gameSummary = booleanPreferencesKey("game_summary")
        val autoRoll = booleanPreferencesKey("auto_roll")
        val autoConfirm = booleanPreferencesKey("auto_confirm")
        val autoForced = booleanPreferencesKey("auto_forced")
        val animation = stringPreferencesKey("animation")
        val pips = booleanPreferencesKey("show_pips")
        val shareDark = booleanPreferencesKey("share_dark")
        /**
         * Only read uses this key, as a fallback when meter_mode is absent. Nothing in update
         * writes or clears it.
         */
        val oldMeter = booleanPreferencesKey("show_meter")
        val meter = stringPreferencesKey("meter_mode")
        val analysisTiming = stringPreferencesKey("analysis_timing")
        val autoBearOff = booleanPreferencesKey("auto_bear_off")
        val cpuArrows = stringPreferencesKey("cpu_arrows")
        val confirmDouble = booleanPreferencesKey("confirm_double")
        val confirmPass = booleanPreferencesKey("confirm_pass")
        val blunderList = stringPreferencesKey("blunder_list_level")
        val errorsMode = stringPreferencesKey("errors_mode")
        val errorMin = floatPreferencesKey("error_min")
        val adaptiveRatio = floatPreferencesKey("adaptive_ratio")
        val topX = intPreferencesKey("top_x")
        val excludedKeep = intPreferencesKey("excluded_keep")
        /**
         * String-set keys hold real sets in the Preferences map, unlike the newline-joined string
         * keys used for the label and filter lists.
         */
        val topXFiled = stringSetPreferencesKey("top_x_filed")
        val errorsSort = stringPreferencesKey("errors_sort")
        val fileMarked = booleanPreferencesKey("file_marked")
        val setQuizNext = stringSetPreferencesKey("set_quiz_next")
        val quizCorrect = stringPreferencesKey("quiz_correct")
        val quizFixedError = floatPreferencesKey("quiz_fixed_error")
        val quizAdaptiveRatio = floatPreferencesKey("quiz_adaptive_ratio")
        val quizNeutral = stringPreferencesKey("quiz_neutral")
        val quizNeutralFixedError = floatPreferencesKey("quiz_neutral_fixed_error")
        val quizNeutralAdaptiveRatio = floatPreferencesKey("quiz_neutral_adaptive_ratio")
        val trainingPlan = stringPreferencesKey("training_plan")
        val quizRepeat = booleanPreferencesKey("quiz_repeat")
        val quizMyCube = stringPreferencesKey("quiz_my_cube")
        val quizTheirCube = stringPreferencesKey("quiz_their_cube")
        val quizAutoDelete = booleanPreferencesKey("quiz_auto_delete")
        val quizDeleteAt = intPreferencesKey("quiz_delete_at")
        val quizLearned = booleanPreferencesKey("quiz_learned")
        val learnedKeep = intPreferencesKey("learned_keep")
        val quickQuiz = stringPreferencesKey("quick_quiz")
        val quickQuizRight = booleanPreferencesKey("quick_quiz_right")
        val theme = stringPreferencesKey("board_theme")
        val checker = stringPreferencesKey("checker_color")
        val checkerStyle = stringPreferencesKey("checker_style")
        val customBoards = stringPreferencesKey("custom_boards")
        val customSlot = intPreferencesKey("custom_slot")
        val mirror = booleanPreferencesKey("mirror_board")
        val gameThreads = intPreferencesKey("game_threads")
        val backgroundThreads = intPreferencesKey("background_threads")
        val analyzeDuringPlay = booleanPreferencesKey("analyze_during_play")
        val backgroundPriority = stringPreferencesKey("background_priority")
        val puretdNet = stringPreferencesKey("puretd_net")
        val cubefulCheckers = booleanPreferencesKey("cubeful_checkers")
        val slowModes = booleanPreferencesKey("slow_analysis_modes")
        val crawfordSign = booleanPreferencesKey("crawford_sign")
        val errorUnit = stringPreferencesKey("error_unit")
        val appTheme = stringPreferencesKey("app_theme")
        val quickCubeCheck = stringPreferencesKey("quick_cube_check")
        val quizLabels = booleanPreferencesKey("quiz_labels")
        val speedTestAt = longPreferencesKey("speed_test_at")
        val speedTestResult = stringPreferencesKey("speed_test_result")
        val speedTestTimes = stringPreferencesKey("speed_test_times")
        val railRight = booleanPreferencesKey("panel_right")
        val onBoardMoveButtons = booleanPreferencesKey("board_move_buttons")
        val libraryMax = intPreferencesKey("library_max")
        val libraryFilter = stringPreferencesKey("library_filter")
        val librarySort = stringPreferencesKey("library_sort")
        val gameQuiz = stringPreferencesKey("game_quiz")
        val scoreAway = booleanPreferencesKey("score_away")
        val pastPositions = booleanPreferencesKey("past_positions")
        val labelsOff = stringPreferencesKey("labels_off")
        val myLabels = stringPreferencesKey("my_labels")
        val syncDeviceId = stringPreferencesKey("sync_device_id")
        /**
         * These two hold the millisecond stamps that stamped sets from System.currentTimeMillis
         * when the matching list changes.
         */
        val syncLabelsAt = longPreferencesKey("sync_labels_at")
        val syncBoardsAt = longPreferencesKey("sync_boards_at")
        val blunderFilter = stringPreferencesKey("blunder_filter")
        val positionsFilter = stringPreferencesKey("positions_filter")
        val learnedFilter = stringPreferencesKey("learned_filter")
        val learnedSort = stringPreferencesKey("learned_sort")
        val builtInFolders = booleanPreferencesKey("built_in_folders")
        val folders074 = booleanPreferencesKey("folders_074")
    }

    /** A newline-encoded text list, empty entries dropped. */
    private fun lines(text: String?): List<String> =
        text?.split('\n')?.filter { it.isNotBlank() }.orEmpty()

    /** Reads an enum stored by name; a missing or unknown name falls back
     *  to [default]. */
    private inline fun <reified E : Enum<E>> Preferences.enumFor(name: Preferences.Key<String>, default: E): E =
        get(name)?.let { raw -> enumValues<E>().firstOrNull { it.name == raw } } ?: default

    /**
     * A pure mapping from a Preferences snapshot to Settings, with no I/O. Both the settings flow
     * and update call it, so any rule added here shapes both what consumers see and what a
     * transform receives. Each field takes its stored value, or else the matching field of d.
     */
    internal fun read(p: Preferences): Settings = run {
        // A store with no keys at all is treated as a new install. Any single key, even the legacy
        // show_meter one, makes it non-empty, and then the plain Settings() defaults fill every
        // missing key.
        val empty = p.asMap().isEmpty()
        val d = if (empty) NEW_INSTALL else Settings()
        // The two rates are taken as stored, with no clamping, unlike the ply counts below.
        val errors = p[Keys.errorRate] ?: d.mistakes.errors
        val blunders = p[Keys.blunderRate] ?: d.mistakes.blunders
        // Persisted ply counts are clamped to 1..4 on read.
        fun Int.num() = coerceIn(1, 4)
        // The arguments are positional, so their order must match MistakeRate's constructor:
        // errors, blunders, checker plies, cube plies, max mistake. For example, stored checker
        // plies of 7 become 4 through num(), and a missing cube plies key uses the default, also
        // clamped into 1..4.
        val advanced = MistakeRate(
            errors, blunders,
            (p[Keys.mistakeCheckerPlies] ?: d.mistakes.checkerPlies).num(),
            (p[Keys.mistakeCubePlies] ?: d.mistakes.cubePlies).num(),
            p[Keys.maxMistake] ?: d.mistakes.maxMistake,
        )
        // Most fields follow the pattern stored ?: d. Enum fields go through enumFor, so an
        // unknown stored name yields the default rather than throwing.
        Settings(
            cpuLevel = p.enumFor(Keys.level, d.cpuLevel),
            matchLength = p[Keys.length] ?: d.matchLength,
            useCube = p[Keys.cube] ?: d.useCube,
            jacoby = p[Keys.jacoby] ?: d.jacoby,
            crawford = p[Keys.crawford] ?: d.crawford,
            beavers = p[Keys.beavers] ?: d.beavers,
            raccoons = p[Keys.raccoons] ?: d.raccoons,
            mistakes = advanced,
            cpuAnalysis = p[Keys.cpuAnalysis] ?: d.cpuAnalysis,
            opponentEngine = p.enumFor(Keys.opponentEngine, d.opponentEngine).current,
            analysisEngine = p.enumFor(Keys.analysisEngine, d.analysisEngine).current,
            playerName = p[Keys.playerName] ?: d.playerName,
            meFirstInFiles = p[Keys.meFirstInFiles] ?: d.meFirstInFiles,
            checkerPlies = (p[Keys.checkerPlies] ?: d.checkerPlies).num(),
            // Filters other than ALL and FAST read back as WIDE.
            moveFilter = p.enumFor(Keys.moveFilter, d.moveFilter).let {
                // The mapping also applies to the default: if d.moveFilter is neither ALL nor
                // FAST, a missing key still reads as WIDE. An unknown stored name first falls back
                // to d.moveFilter inside enumFor and is then mapped the same way.
                if (it == MoveFilter.ALL || it == MoveFilter.FAST) it else MoveFilter.WIDE
            },
            cubePlies = (p[Keys.cubePlies] ?: d.cubePlies).num(),
            cubeFast = p[Keys.cubeFast] ?: d.cubeFast,
            gpuGames = p[Keys.gpuGames] ?: d.gpuGames,
            gpuBackground = p[Keys.gpuBackground] ?: d.gpuBackground,
            // GPU load is kept within 30..100 %.
            gpuLoad = (p[Keys.gpuLoad] ?: d.gpuLoad).coerceIn(30, 100),
            analysisBudget = p[Keys.analysisBudget] ?: d.analysisBudget,
            deepDiveAutoBest = p[Keys.deepDiveAutoBest] ?: d.deepDiveAutoBest,
            deepDiveStaggered = p[Keys.deepDiveStaggered] ?: d.deepDiveStaggered,
            deepDiveClose = p[Keys.deepDiveClose] ?: d.deepDiveClose,
            deepDiveGridFill = p.enumFor(Keys.deepDiveGridFill, d.deepDiveGridFill),
            deepDivePalette = p.enumFor(Keys.deepDivePalette, d.deepDivePalette),
            deepDiveCustomColours = p[Keys.deepDiveCustomColours] ?: d.deepDiveCustomColours,
            deepDiveInitial = p[Keys.deepDiveInitial].takeIf {
                // takeIf discards the stored number unless the chosen flag is exactly true. A
                // missing flag compares as null, so a stored 3 without the flag yields
                // d.deepDiveInitial.
                p[Keys.deepDiveInitialChosen] == true
            } ?: d.deepDiveInitial,
            deepDiveCompare = p[Keys.deepDiveCompare] ?: d.deepDiveCompare,
            deepDiveCompareMax = (p[Keys.deepDiveCompareMax]
                ?: d.deepDiveCompareMax).coerceIn(1, 4),
            deepDiveCompareCut = p[Keys.deepDiveCompareCut]
                ?: d.deepDiveCompareCut,
            budgetAsked = p[Keys.budgetAsked] ?: d.budgetAsked,
            gpuCheck = p[Keys.gpuCheck] ?: d.gpuCheck,
            matchChecker = successorCode(p[Keys.matchChecker] ?: d.matchChecker),
            matchCube = successorCode(p[Keys.matchCube] ?: d.matchCube),
            quizOwnDepths = p[Keys.quizOwnDepths] ?: d.quizOwnDepths,
            quizChecker = p[Keys.quizChecker] ?: d.quizChecker,
            quizCube = p[Keys.quizCube] ?: d.quizCube,
            searchVersion = p[Keys.searchVersion] ?: d.searchVersion,
            quizMatchChecker = successorCode(p[Keys.quizMatchChecker]
                ?: d.quizMatchChecker),
            quizMatchCube = successorCode(p[Keys.quizMatchCube] ?: d.quizMatchCube),
            // Time limits are clamped to 1 s .. 1 h.
            analysisLimit = (p[Keys.analysisLimit] ?: d.analysisLimit).coerceIn(1, 3600),
            playLimit = (p[Keys.playLimit] ?: d.playLimit).coerceIn(1, 3600),
            gamesOnErrorsOnly = p[Keys.gamesOnErrorsOnly] ?: d.gamesOnErrorsOnly,
            backgroundGatesOnly = p[Keys.backgroundGatesOnly] ?: d.backgroundGatesOnly,
            gamesGap = p[Keys.gamesGap] ?: d.gamesGap,
            // Only an explicitly chosen depth on the race scale is kept.
            raceDepth = p[Keys.raceDepth].takeIf {
                // Both checks must pass. A stored depth with the flag missing, or with the flag
                // set but outside Depth.RACE_DEPTHS, yields d.raceDepth; a missing depth gives
                // null and the same default.
                p[Keys.raceDepthChosen] == true && it in Depth.RACE_DEPTHS
            } ?: d.raceDepth,
            quizReanalyze = p[Keys.quizReanalyze] ?: d.quizReanalyze,
            quizLookAhead = p[Keys.quizLookAhead] ?: d.quizLookAhead,
            quizAnswerFirst = p[Keys.quizAnswerFirst] ?: d.quizAnswerFirst,
            oppositeSwipe = p[Keys.oppositeSwipe] ?: d.oppositeSwipe,
            analysisIndicator = p[Keys.analysisIndicator] ?: d.analysisIndicator,
            quizKeepForeign = p[Keys.quizKeepForeign] ?: d.quizKeepForeign,
            averageBasis = p.enumFor(Keys.averageBasis, d.averageBasis),
            showCubeSpread = p[Keys.showCubeSpread] ?: d.showCubeSpread,
            shareChances = p[Keys.shareChances] ?: d.shareChances,
            welcomeSeen = p[Keys.welcomeSeen] ?: d.welcomeSeen,
            blunderSort = p.enumFor(Keys.blunderSort, d.blunderSort),
            positionsSort = p.enumFor(Keys.positionsSort, d.positionsSort),
            autoFinishSpeed = p.enumFor(Keys.autoFinish, d.autoFinishSpeed),
            autoFinishDepth = p.enumFor(Keys.autoFinishDepth, d.autoFinishDepth),
            intuitionDepth = p.enumFor(Keys.intuitionDepth, d.intuitionDepth),
            manualDice = p[Keys.manualDice] ?: d.manualDice,
            manualDiceStats = p[Keys.manualDiceStats] ?: d.manualDiceStats,
            feedback = p.enumFor(Keys.feedback, d.feedback),
            trainingMode = p.enumFor(Keys.trainingMode, d.trainingMode),
            pauseOnMistake = p[Keys.pause] ?: d.pauseOnMistake,
            bestMoveArrows = p[Keys.bestArrows] ?: d.bestMoveArrows,
            gameSummary = p[Keys.gameSummary] ?: d.gameSummary,
            autoRoll = p[Keys.autoRoll] ?: d.autoRoll,
            autoConfirm = p[Keys.autoConfirm] ?: d.autoConfirm,
            autoForced = p[Keys.autoForced] ?: d.autoForced,
            animation = p.enumFor(Keys.animation, d.animation),
            showPips = p[Keys.pips] ?: d.showPips,
            shareDark = p[Keys.shareDark] ?: d.shareDark,
            // Without a stored mode, the old on/off toggle decides: on maps
            // to BAR_AND_NUMBERS.
            meter = p[Keys.meter]?.let { raw -> MeterMode.entries.firstOrNull { it.name == raw } }
                ?: if (p[Keys.oldMeter] == true) MeterMode.BAR_AND_NUMBERS else d.meter,
            analysisTiming = p.enumFor(Keys.analysisTiming, d.analysisTiming),
            autoBearOff = p[Keys.autoBearOff] ?: d.autoBearOff,
            cpuArrows = p.enumFor(Keys.cpuArrows, d.cpuArrows),
            confirmDouble = p[Keys.confirmDouble] ?: d.confirmDouble,
            confirmPass = p[Keys.confirmPass] ?: d.confirmPass,
            blunderList = p.enumFor(Keys.blunderList, d.blunderList),
            errorsMode = p.enumFor(Keys.errorsMode, d.errorsMode),
            // Without a stored threshold, derive it from the list level.
            errorMin = p[Keys.errorMin] ?: if (
                p.enumFor(Keys.blunderList, d.blunderList) == BlunderListLevel.ERRORS
            ) 0.02f else 0.08f,
            adaptiveRatio = p[Keys.adaptiveRatio] ?: d.adaptiveRatio,
            topX = p[Keys.topX] ?: d.topX,
            excludedKeep = p[Keys.excludedKeep] ?: d.excludedKeep,
            topXFiled = p[Keys.topXFiled] ?: d.topXFiled,
            errorsSort = p.enumFor(Keys.errorsSort, d.errorsSort),
            fileMarked = p[Keys.fileMarked] ?: d.fileMarked,
            setQuizNext = p[Keys.setQuizNext] ?: d.setQuizNext,
            quizCorrect = p.enumFor(Keys.quizCorrect, d.quizCorrect),
            quizFixedError = p[Keys.quizFixedError] ?: d.quizFixedError,
            quizAdaptiveRatio = p[Keys.quizAdaptiveRatio] ?: d.quizAdaptiveRatio,
            quizNeutral = p.enumFor(Keys.quizNeutral, d.quizNeutral),
            quizNeutralFixedError = p[Keys.quizNeutralFixedError] ?: d.quizNeutralFixedError,
            quizNeutralAdaptiveRatio = p[Keys.quizNeutralAdaptiveRatio]
                ?: d.quizNeutralAdaptiveRatio,
            trainingPlan = p.enumFor(Keys.trainingPlan, d.trainingPlan),
            quizRepeat = p[Keys.quizRepeat] ?: d.quizRepeat,
            quizMyCube = p.enumFor(Keys.quizMyCube, d.quizMyCube),
            quizTheirCube = p.enumFor(Keys.quizTheirCube, d.quizTheirCube),
            quizAutoDelete = p[Keys.quizAutoDelete] ?: d.quizAutoDelete,
            quizDeleteAt = p[Keys.quizDeleteAt] ?: d.quizDeleteAt,
            quizLearned = p[Keys.quizLearned] ?: d.quizLearned,
            learnedKeep = p[Keys.learnedKeep] ?: d.learnedKeep,
            quickQuiz = p[Keys.quickQuiz] ?: d.quickQuiz,
            quickQuizRight = p[Keys.quickQuizRight] ?: d.quickQuizRight,
            boardTheme = p.enumFor(Keys.theme, d.boardTheme),
            // "RED" (an older colour name) and "SECOND" both mean the second
            // side; anything else is the first.
            checkerSide = when (p[Keys.checker]) {
                "RED", "SECOND" -> CheckerSide.SECOND
                else -> CheckerSide.FIRST
            },
            // Retired style names read back as CATALIN.
            checkerStyle = if (p[Keys.checkerStyle] in setOf("DOMED", "MARBLE")) {
                // The retired names are checked on the raw string before enumFor. They therefore
                // map to CATALIN rather than falling back to d.checkerStyle.
                CheckerStyle.CATALIN
            } else {
                // Any other stored name goes through enumFor, where unknown names and a missing
                // key give d.checkerStyle.
                p.enumFor(Keys.checkerStyle, d.checkerStyle)
            },
            customBoards = runCatching { appJson.decodeFromString<List<CustomBoard?>>(p[Keys.customBoards].orEmpty()) }
                .getOrNull()?.let { list -> List(4) { list.getOrNull(it) } } ?: d.customBoards,
            customSlot = (p[Keys.customSlot] ?: d.customSlot).coerceIn(0, 3),
            mirrorBoard = p[Keys.mirror] ?: d.mirrorBoard,
            gameThreads = p[Keys.gameThreads] ?: d.gameThreads,
            backgroundThreads = p[Keys.backgroundThreads] ?: d.backgroundThreads,
            analyzeDuringPlay = p[Keys.analyzeDuringPlay] ?: d.analyzeDuringPlay,
            backgroundPriority = p.enumFor(Keys.backgroundPriority, d.backgroundPriority),
            puretdNet = p.enumFor(Keys.puretdNet, d.puretdNet),
            cubefulCheckers = p[Keys.cubefulCheckers] ?: d.cubefulCheckers,
            slowModes = p[Keys.slowModes] ?: d.slowModes,
            crawfordSign = p[Keys.crawfordSign] ?: d.crawfordSign,
            errorUnit = p.enumFor(Keys.errorUnit, d.errorUnit),
            appTheme = p.enumFor(Keys.appTheme, d.appTheme),
            quickCubeCheck = p.enumFor(Keys.quickCubeCheck, d.quickCubeCheck),
            quizLabels = p[Keys.quizLabels] ?: d.quizLabels,
            speedTestAt = p[Keys.speedTestAt] ?: d.speedTestAt,
            speedTestResult = p[Keys.speedTestResult] ?: d.speedTestResult,
            speedTestTimes = p[Keys.speedTestTimes] ?: d.speedTestTimes,
            railRight = p[Keys.railRight] ?: d.railRight,
            onBoardMoveButtons = p[Keys.onBoardMoveButtons] ?: d.onBoardMoveButtons,
            libraryMax = p[Keys.libraryMax] ?: d.libraryMax,
            libraryFilter = p[Keys.libraryFilter] ?: d.libraryFilter,
            librarySort = p.enumFor(Keys.librarySort, d.librarySort),
            gameQuiz = p[Keys.gameQuiz] ?: d.gameQuiz,
            scoreAway = p[Keys.scoreAway] ?: d.scoreAway,
            pastPositions = p[Keys.pastPositions] ?: d.pastPositions,
            labelsOff = lines(p[Keys.labelsOff]).toSet(),
            myLabels = lines(p[Keys.myLabels]),
            syncDeviceId = p[Keys.syncDeviceId] ?: d.syncDeviceId,
            syncLabelsAt = p[Keys.syncLabelsAt] ?: d.syncLabelsAt,
            syncBoardsAt = p[Keys.syncBoardsAt] ?: d.syncBoardsAt,
            blunderFilter = lines(p[Keys.blunderFilter]).toSet(),
            positionsFilter = lines(p[Keys.positionsFilter]).toSet(),
            learnedFilter = lines(p[Keys.learnedFilter]).toSet(),
            learnedSort = p.enumFor(Keys.learnedSort, d.learnedSort),
            builtInFolders = p[Keys.builtInFolders] ?: d.builtInFolders,
            folders074 = p[Keys.folders074] ?: d.folders074,
        )
    }

    /** Stamps changed label and board lists with the current time, unless
     *  the new settings already carry a different stamp. */
    private fun stamped(old: Settings, s: Settings): Settings {
        // Starts from the transform result and only copies in new stamps; the caller's other
        // fields are never touched.
        var out = s
        // A changed label list counts only when the transform left the stamp equal to the old one,
        // so a transform that sets its own syncLabelsAt keeps that stamp. List equality is
        // order-sensitive, so merely reordering labels also restamps them.
        if (out.myLabels != old.myLabels && out.syncLabelsAt == old.syncLabelsAt) {
            out = out.copy(syncLabelsAt = System.currentTimeMillis())
        }
        // The same rule applies to the boards: a changed customBoards list with an unchanged
        // syncBoardsAt gets the current time. The two checks are independent, so one update can
        // stamp both lists.
        if (out.customBoards != old.customBoards && out.syncBoardsAt == old.syncBoardsAt) {
            out = out.copy(syncBoardsAt = System.currentTimeMillis())
        }
        // With neither list changed, s is returned exactly as the transform produced it.
        return out
    }
}
