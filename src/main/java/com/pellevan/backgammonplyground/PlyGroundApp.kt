/*
 * Holds the services shared by every window: a lazily built database with its repositories, the
 * settings store, the engine and the background work, plus flows that pass opened files,
 * positions, sets and navigation requests on to windows. The init block starts the engine and runs
 * two one-time upgrades, each skipped once a settings value records it. It also installs the
 * repository callbacks that file new blunders into folders and errors, and keeps the engine's
 * fields in step with every settings change. Each callback and filing step reads a fresh settings
 * snapshot with first(), so later changes take effect without reinstalling anything. shutdown()
 * ends the app's work.
 */
package com.pellevan.backgammonplyground

import androidx.compose.runtime.staticCompositionLocalOf
import com.pellevan.backgammonplyground.core.Labels
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.NewErrors
import com.pellevan.backgammonplyground.core.PositionIds
import com.pellevan.backgammonplyground.core.PositionSeries
import com.pellevan.backgammonplyground.core.SEARCH_VERSION
import com.pellevan.backgammonplyground.core.XgImport
import com.pellevan.backgammonplyground.data.AppDatabase
import com.pellevan.backgammonplyground.data.BackgroundPriority
import com.pellevan.backgammonplyground.data.BlunderSort
import com.pellevan.backgammonplyground.data.ErrorsMode
import com.pellevan.backgammonplyground.data.ErrorsSort
import com.pellevan.backgammonplyground.data.PositionSetsRepository
import com.pellevan.backgammonplyground.data.PositionsRepository
import com.pellevan.backgammonplyground.data.Repository
import com.pellevan.backgammonplyground.data.SettingsStore
import com.pellevan.backgammonplyground.data.gpuOffReason
import com.pellevan.backgammonplyground.data.gpuSetting
import com.pellevan.backgammonplyground.engine.BackgroundWork
import com.pellevan.backgammonplyground.engine.EngineService
import com.pellevan.backgammonplyground.engine.GpuGames
import com.pellevan.backgammonplyground.engine.VkGamesNative
import com.pellevan.backgammonplyground.ui.deepdive.DeepDiveRequest
import com.pellevan.backgammonplyground.ui.home.looksLikeMatch
import com.pellevan.backgammonplyground.ui.positions.libraryAverageError
import com.pellevan.backgammonplyground.ui.sets.SetAnalysis
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/*
 * Supplies the current PlyGroundApp to composables; reading it with no provider gives null.
 */
val LocalApp = staticCompositionLocalOf<PlyGroundApp?> { null }

/**
 * What outlives every window: the engine, the database, the settings, the
 * background work, and the hand-offs of files, positions and navigation
 * requests between windows.
 */
class PlyGroundApp {
    /* Scope for work that lives as long as the app; cancelled in shutdown(). */
    val appScope = CoroutineScope(SupervisorJob())

    /* Built on first use; started in the background from init. */
    val engine by lazy { EngineService() }

    val database by lazy { AppDatabase.create(DataDirs.file("plyground.db").path) }
    val repository by lazy { Repository(database) }
    val positions by lazy { PositionsRepository(database) }
    val sets by lazy { PositionSetsRepository(database) }
    /* One shared instance for the whole app. */
    val setAnalysis by lazy { SetAnalysis(this) }
    val settings by lazy { SettingsStore(DataDirs.file("settings.preferences_pb")) }
    /**
     * The GPU-off reason last written to the log, compared in the settings collector so a reason
     * is logged only when it changes; null when none has been logged or the GPU is not off.
     */
    private var gpuOffLogged: String? = null
    val work = BackgroundWork()

    /* Text of an opened file that is not a match, waiting to be imported; a later
       one replaces it. */
    val pendingImport = MutableStateFlow<String?>(null)
    /* Opened match files by name, appended to any still waiting. */
    val pendingMatches = MutableStateFlow<List<Pair<String, ByteArray>>?>(null)
    /* A set waiting for a window to take it. */
    val pendingSet = MutableStateFlow<PendingSet?>(null)
    /* A position waiting for a window to analyse it. */
    val pendingAnalyze = MutableStateFlow<String?>(null)
    /* What the user actually played at that position, sent over alongside it. */
    var pendingAnalyzePlayed: Move? = null
    /* A deep-dive request waiting for a window. */
    val pendingDeepDive = MutableStateFlow<DeepDiveRequest?>(null)
    var deepDive: DeepDiveRequest? = null
    /* Deep-dive requests parked by key. */
    val deepDives: MutableMap<Long, DeepDiveRequest> = LinkedHashMap<Long, DeepDiveRequest>()
    /* Match deletions confirmed in the Match Library while their Undo is offered; shutdown carries them out. */
    val pendingDeletes = ConcurrentHashMap<Long, suspend () -> Unit>()
    /* Navigation commands for the windows to act on. */
    val navRequests = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /* A position ID to put on the board. */
    val pasteXgid = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /**
     * AppLog.init runs before anything else logs. The settings and GPU texts are handed over as
     * lambdas, so they are built only when the log asks for them.
     */
    init {
        AppLog.init()
        AppLog.settingsText = { settings.reportText() }
        AppLog.gpuText = { gpuReport() }
        appScope.launch { engine.start() }

        /* One-time folder migration; when it reports collecting, the errors mode
           becomes Automatic. Marked done in the settings either way. */
        appScope.launch {
            // first() takes the current settings once; once folders074 is set, the migration never
            // runs again.
            if (settings.settings.first().folders074) return@launch
            val collecting = positions.migrateFolders074()
            settings.update {
                it.copy(
                    errorsMode = if (collecting) ErrorsMode.AUTOMATIC else it.errorsMode,
                    folders074 = true,
                )
            }
        }

        /* When the search version changes, analyses made by the earlier search are
           marked obsolete. */
        appScope.launch {
            // 2 is the current search version. For example, a stored 1 marks the positions,
            // blunders and sets, logs "version 1 → 2" and stores 2. A stored -1 skips the marking
            // and only stores 2.
            val seen = settings.settings.first().searchVersion
            if (seen == SEARCH_VERSION) return@launch
            if (seen >= 0) {
                /* A negative version means there is nothing earlier to mark. */
                val n = positions.markAllObsolete() +
                    repository.markBlundersObsolete() + sets.markAllObsolete()
                AppLog.i(
                    "Searches changed (version $seen → 2): " +
                        "$n analyses marked obsolete"
                )
            }
            // Written only after the marking has finished, so if marking fails the stored version
            // is unchanged and the marking runs again at the next start.
            settings.update { it.copy(searchVersion = SEARCH_VERSION) }
        }

        /* A new blunder is filed into matching auto-add folders and, by the errors
           mode, into the errors; once filed it leaves New errors. */
        repository.onNewBlunder = { blunder ->
            val s = settings.settings.first()

            /* Folders with auto-add take every blunder that matches their filter. */
            var filed = false
            for (folder in positions.categories()) {
                // Folders with no filter, without auto-add or with an undecodable filter are
                // skipped. Every folder that matches takes the blunder, so one blunder can land in
                // several folders.
                val f = folder.filter ?: continue
                if (!folder.autoAdd) continue
                val set = Labels.decode(f) ?: continue
                // The decoded label set is first passed through s.visible, and the blunder must
                // match all of what remains.
                if (Labels.matchesAll(blunder.labels, s.visible(set))) {
                    positions.addBlunders(listOf(blunder), folder.id, jacoby)
                    filed = true
                }
            }

            /* Opponent moves stay out of the errors whatever the mode. */
            val min: Float? = when (s.errorsMode) {
                ErrorsMode.AUTOMATIC -> s.errorMin
                // Adaptive mode derives its threshold from errorMin, the ratio and the library's
                // average error at this moment. TOP_X and MANUAL yield null, so those modes file
                // nothing per blunder here.
                ErrorsMode.ADAPTIVE -> NewErrors.adaptiveThreshold(
                    s.errorMin, s.adaptiveRatio, libraryAverageError(this),
                )
                else -> null
            }
            if (!blunder.entity.opponent && min != null && blunder.entity.error >= min) {
                // The boolean tells fileErrors whether the errors sort is SPLIT; jacoby is passed
                // so the Jacoby rule can be looked up per match.
                positions.fileErrors(listOf(blunder), s.errorsSort == ErrorsSort.SPLIT, jacoby)
                filed = true
            }

            if (filed) repository.removeBlunder(blunder.entity.id) else {
                /* Top X files once the match is over. */
                if (s.errorsMode == ErrorsMode.TOP_X && repository.matchOver(blunder.entity.matchId)) {
                    // This covers a blunder that arrives after its match is already over;
                    // onMatchFinished covers the case where the match ends later.
                    fileTopX(blunder.entity.matchId)
                }
            }
            if (s.errorsMode != ErrorsMode.MANUAL) trimNewErrors(s.excludedKeep)
        }
        // These lambdas read the settings each time they are called, so the repository always sees
        // the current values.
        repository.libraryMax = { settings.settings.first().libraryMax }
        repository.fileMarked = { settings.settings.first().fileMarked }
        // When the errors mode is TOP_X, a finished match's errors are filed here.
        repository.onMatchFinished = { matchId ->
            if (settings.settings.first().errorsMode == ErrorsMode.TOP_X) fileTopX(matchId)
        }

        /* The engine follows the settings live. */
        appScope.launch {
            // Runs for every settings emission and reassigns every engine field each time. It
            // lasts until appScope is cancelled.
            settings.settings.collect { s ->
                engine.analysisKind = s.analysisEngine
                /* Zero or less means: use the default. */
                engine.gameThreads = s.gameThreads.takeIf { it > 0 } ?: engine.cores
                // A value of zero or less falls back to a default computed from the core count.
                engine.backgroundThreads = s.backgroundThreads.takeIf { it > 0 }
                    ?: EngineService.defaultBackgroundThreads(engine.cores)
                engine.backgroundLow = s.backgroundPriority == BackgroundPriority.LOW
                engine.net = s.puretdNet
                /* GPU games only where the settings ask for them; why they are off
                   anyway is logged once per change. */
                engine.gpuWanted = if (s.gpuGames) s.gpuSetting() else null
                val off = s.gpuOffReason()
                // For example, reason "A" is logged once. "A" again is not logged. null is stored
                // silently, and "A" after that is logged again.
                if (off != gpuOffLogged) {
                    gpuOffLogged = off
                    if (off != null) AppLog.i("GPU games are on in Settings but off: $off")
                }
                engine.gpuToBackground = s.gpuGames && s.gpuBackground
                engine.cubefulCheckers = s.cubefulCheckers
                // Settings hold seconds and the engine takes milliseconds, so a limit of 5 becomes
                // 5000.
                engine.analysisLimitMs = s.analysisLimit * 1000L
                engine.playLimitMs = s.playLimit * 1000L
                engine.gamesOnErrorsOnly = s.gamesOnErrorsOnly
                engine.backgroundGatesOnly = s.backgroundGatesOnly
                // The load is set on GpuGames itself, not on the engine.
                GpuGames.setLoad(s.gpuLoad)
                engine.gamesGap = s.gamesGap
                engine.raceDepth = s.raceDepth
            }
        }
    }

    /* Whether the match with this id is played with the Jacoby rule; true when
       the match is not found. */
    private val jacoby: suspend (Long?) -> Boolean = { matchId ->
        matchId?.let { repository.match(it) }?.jacoby ?: true
    }

    /* Sorts opened files: XG files and text that looks like a match go to
       pendingMatches, a list of position IDs to pendingSet, any other text to
       pendingImport. */
    fun openFiles(files: List<File>) {
        // Matches are collected first and appended in one update after the loop, so windows see a
        // single change.
        val matches = ArrayList<Pair<String, ByteArray>>()
        for (file in files) {
            // A file that cannot be read is reported and skipped; the rest of the files are still
            // processed.
            val bytes = runCatching { file.readBytes() }.getOrNull()
            if (bytes == null) {
                showMessage("${file.name} could not be read.")
                continue
            }
            when {
                // XG files are recognised from their raw bytes before any text decoding.
                XgImport.isXg(bytes) -> matches.add(file.name to bytes)
                else -> {
                    // Decoded as UTF-8. When several non-match texts are opened at once, only the
                    // last one stays in pendingImport.
                    val content = bytes.toString(Charsets.UTF_8)
                    if (looksLikeMatch(content)) matches.add(file.name to bytes)
                    // Every line a position ID: a series, offered as a set named after the file.
                    else if (PositionSeries.read(content).let { it.items.isNotEmpty() && it.skipped == 0 })
                        pendingSet.value = PendingSet(content, file.nameWithoutExtension)
                    else pendingImport.value = content
                }
            }
        }
        if (matches.isNotEmpty()) {
            // A null value counts as empty. For example, waiting [a] plus opened [b, c] gives [a,
            // b, c].
            pendingMatches.value = (pendingMatches.value ?: emptyList()) + matches
        }
    }

    fun openFile(file: File) = openFiles(listOf(file))

    /* A command-line argument: a file is opened, a position ID goes to the board. */
    fun openArgument(arg: String) {
        // A path to an existing file takes precedence. tryEmit returns a Boolean, so the message
        // appears only when PositionIds.single finds no position.
        val file = File(arg)
        if (file.isFile) openFile(file)
        else PositionIds.single(arg)?.let { pasteXgid.tryEmit(it) }
            ?: showMessage("Not a file or a position: $arg")
    }

    /* Files the largest errors of a finished match, up to the Top X count less
       what was already filed for that match, and records how many are filed. */
    private suspend fun fileTopX(matchId: Long) {
        val s = settings.settings.first()
        val blunders = repository.blundersOf(matchId, s.fileMarked)
        // The count of errors already filed for this match, as recorded in the settings.
        val done = s.topXFiledOf(matchId)
        // Each blunder is passed as an id and error pair, together with the Top X count, the
        // minimum error and the count already filed.
        val ids = NewErrors.topX(
            blunders.map { it.entity.id to it.entity.error }, s.topX, s.errorMin, done,
        ).toSet()
        if (ids.isEmpty()) return
        val chosen = blunders.filter { it.entity.id in ids }
        positions.fileErrors(chosen, s.errorsSort == ErrorsSort.SPLIT, jacoby)
        // The filed blunders leave New errors, so a later call for the same match no longer sees
        // them.
        repository.removeBlunders(ids)
        // For example, with 2 already filed and 3 chosen now, the match is recorded as 5.
        settings.update { it.copy(topXFiled = it.withTopXFiled(matchId, done + ids.size)) }
    }

    /* Keeps "New errors" to the chosen number, oldest out first. */
    private suspend fun trimNewErrors(keep: Int) {
        // The ids are passed newest first; NewErrors.overflow picks the ones beyond keep.
        val overflow = NewErrors.overflow(repository.blunders(BlunderSort.NEWEST).map { it.entity.id }, keep)
        if (overflow.isNotEmpty()) repository.trimBlunders(overflow)
    }

    /* Cancels the app's work, closes the database and releases the
       single-instance lock. */
    fun shutdown() {
        AppLog.i("Closing")
        // Deletions still waiting on their Undo happen before the database closes.
        runCatching { runBlocking { pendingDeletes.keys.toList().forEach { pendingDeletes.remove(it)?.invoke() } } }
        // Cancelling the scope stops the settings collector and any upgrade still running.
        appScope.cancel()
        // runCatching keeps a failure while closing from preventing the lock release below.
        runCatching { database.close() }
        SingleInstance.release()
    }

    /* Where the output of the last GPU check is kept. */
    val gpuCheckFile: File
        get() = DataDirs.file("gpu-check.txt")

    /* Text for a GPU bug report: the system, the GPU path, the library's load
       error and the tail of the last GPU check. */
    fun gpuReport(): String = buildString {
        // Reads the standard JVM properties for the OS name, version and architecture.
        appendLine("Computer: ${System.getProperty("os.name")} ${System.getProperty("os.version")} " +
            "${System.getProperty("os.arch")}")
        // The engine's current GPU path state.
        appendLine("GPU path: ${engine.gpuState}")
        /* Shown even when the GPU check has never run. */
        VkGamesNative.loadError?.let { appendLine("Library: $it") }
        append("Last GPU check: ")
        // Only the last 6000 characters of the check output are kept, starting on a new line. A
        // missing file reads "never run".
        appendLine(gpuCheckFile.takeIf { it.exists() }?.let { "\n" + it.readText().takeLast(6000) } ?: "never run")
    }
}
