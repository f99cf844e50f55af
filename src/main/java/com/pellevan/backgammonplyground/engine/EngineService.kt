/*
 * Schedules engine searches and shares the native PureTD engines and an optional GPU game kit
 * between them. Main searches go through run. run adds an activity row via tracked; then, on the
 * single engine thread, it sets the thread count, opens or closes the GPU kit with applyGpu,
 * claims the main slot and runs the block. A search someone waits for is watched with a time
 * budget and a progress bar; any other is registered so Stop can reach it. Background searches go
 * through runBackground to their own single-thread dispatcher and an engine sharing the main
 * tier's networks. Under gpuLock, enterSlot, exitSlot and settleGpu decide which slot's engine
 * holds the kit.
 */
package com.pellevan.backgammonplyground.engine

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.AnalysisEngine
import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.CpuLevel
import com.pellevan.backgammonplyground.core.CubeContext
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.MatchEquityTable
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.PureTdNet
import com.pellevan.backgammonplyground.core.SearchMonitor
import java.io.File
import java.util.Collections
import java.util.EnumMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the engines off the main thread. Every call also publishes what is
 * running, so the Data and help screen can show it and Stop can reach
 * background searches.
 */
class EngineService {

    /** The single engine thread every main search runs on. */
    val dispatcher: CoroutineDispatcher =
        Executors.newSingleThreadExecutor {
            // 4 MB stack for the engine's recursion.
            Thread(null, it, "engines", 4 * 1024 * 1024).apply { isDaemon = true }
        }.asCoroutineDispatcher()

    /** Which network tier to use. */
    @Volatile
    var net: PureTdNet = PureTdNet.WIDE

    /** Handed to every engine the service gives out. */
    @Volatile
    var cubefulCheckers: Boolean = true

    /** One native engine per net tier, opened lazily and kept. */
    private class Ptd(val handle: Long, val engine: PureTdEngine)
    /**
     * Filled only through ptd, which is synchronized on the service, so each tier's native handle
     * is opened at most once; no shown code closes it.
     */
    private val ptds = EnumMap<PureTdNet, Ptd>(PureTdNet::class.java)

    /** The engine of the selected net tier. */
    val engine: PureTdEngine
        get() = ptd(net).engine

    /**
     * Native handle of the selected tier, used for main-search thread counts and to build GPU
     * games; reading it opens the tier if it is not yet open.
     */
    private val ptdHandle: Long
        get() = ptd(net).handle

    /** GPU games: one kit, lent to whichever search slot owns the GPU. */
    @Volatile var gpuWanted: GpuSetting? = null
    /**
     * The open kit with the tier and setting it was built for; applyGpu compares these with net
     * and gpuWanted to decide whether to reopen, and it is written only from applyGpu on the
     * engine thread.
     */
    private var gpuOpen: Triple<PureTdNet, GpuSetting, GpuGames>? = null
    /**
     * applyGpu will not retry this setting, and settleGpu withholds the kit from both engines
     * while the open kit's setting equals it; gpuCheck clears it.
     */
    @Volatile private var gpuFailedFor: GpuSetting? = null
    /**
     * Status text: off, on with device details, or failed with a reason.
     */
    @Volatile var gpuState: String = "off"; private set

    /** Whether the background search may take the GPU games. */
    @Volatile var gpuToBackground: Boolean = false
        set(v) { field = v; settleGpu() }

    /** True while a game is being played: run sets it from the GameRun mark of each main search. */
    @Volatile var inGame: Boolean = false
        set(v) {
            // Setting the same value again returns early, so settleGpu runs only on a real change.
            if (field == v) return
            field = v
            settleGpu()
        }

    /** Whether GPU games are active for the background search right now. */
    val gpuWithBackground: Boolean
        get() = synchronized(gpuLock) {
            // Read under gpuLock so the open kit and its owner are seen together.
            gpuOpen != null && gpuOwner == GpuSlot.BACKGROUND
        }

    enum class GpuSlot { MAIN, BACKGROUND }

    /** The two search slots (main and background) and which of them owns
     *  the GPU; all guarded by gpuLock. */
    private val gpuLock = Any()
    /**
     * Starts at MAIN and returns to MAIN whenever applyGpu closes the kit.
     */
    private var gpuOwner = GpuSlot.MAIN
    /**
     * mainBusy and backBusy are set by enterSlot and cleared by exitSlot around each search; they
     * feed gpuSlotWanted and the hand-over check.
     */
    private var mainBusy = false
    private var backBusy = false
    /** Set while the main search runs without the GPU, so that is logged once. */
    private var mainWithoutGpu = false
    /** The background slot's engine. */
    @Volatile private var backEngine: PureTdEngine? = null

    /** Hand the kit to the slot whose turn it is; the slot holding it keeps
     *  it until its search is done. */
    private fun settleGpu() {
        // Called from property setters, enterSlot, exitSlot and applyGpu; Kotlin's synchronized is
        // reentrant, so callers already holding gpuLock can call this.
        synchronized(gpuLock) {
            val open = gpuOpen
            val main = open?.let { ptds[it.first]?.engine }
            val back = backEngine
            // With no kit, or with a kit whose setting has failed, both engines drop the GPU and
            // the owner is left unchanged.
            if (open == null || gpuFailedFor == open.second) {
                main?.gpu = null
                back?.gpu = null
                return
            }
            // Example: with the setting on and PureTD current, outside a game, a busy background
            // and an idle main give BACKGROUND; once main becomes busy the wanted slot is MAIN
            // again.
            val wanted = gpuSlotWanted(
                gpuToBackground, inGame, analysisKind.current == EngineKind.PURETD,
                mainBusy, backBusy,
            )
            if (gpuOwner != wanted) {
                // A hand-over waits until the current owner's slot is idle, so a running search
                // keeps the kit to its end, and a move to BACKGROUND also needs a background
                // engine; otherwise the next enterSlot, exitSlot or setter call tries again.
                val ready = if (gpuOwner == GpuSlot.MAIN) !mainBusy else !backBusy
                if (ready && (wanted == GpuSlot.MAIN || back != null)) {
                    gpuOwner = wanted
                    AppLog.i(
                        "GPU games moved to the " +
                            (if (wanted == GpuSlot.MAIN) "main analysis" else
                                "background analysis") +
                            " (in game: $inGame, setting: $gpuToBackground, main busy: " +
                            "$mainBusy, background busy: $backBusy)",
                    )
                }
            }
            // After any hand-over only the owning slot's engine holds the kit, and the other gets
            // null.
            main?.gpu = if (gpuOwner == GpuSlot.MAIN) open.third else null
            back?.gpu = if (gpuOwner == GpuSlot.BACKGROUND) open.third else null
            // The background engine borrows the main engine's failure callback, so a GPU failure
            // there also marks the setting as failed.
            if (back != null) {
                back.onGpuFailure = main?.onGpuFailure
            }
        }
    }

    /**
     * Marks a slot busy and re-settles the GPU before the search starts; for the main slot it
     * records whether the search runs without the kit because the background holds it, logging
     * that once per run of such searches.
     */
    private fun enterSlot(main: Boolean) {
        synchronized(gpuLock) {
            if (main) mainBusy = true else backBusy = true
            settleGpu()
            if (main && gpuOpen != null && gpuOwner == GpuSlot.BACKGROUND) {
                if (!mainWithoutGpu) {
                    AppLog.i("GPU games held by the background analysis: the main search plays its games on the CPU until it is done")
                }
                mainWithoutGpu = true
            } else if (main) {
                mainWithoutGpu = false
            }
        }
    }

    /**
     * Frees the slot and re-settles; this is the point at which a pending hand-over to the other
     * slot can happen.
     */
    private fun exitSlot(main: Boolean) {
        synchronized(gpuLock) {
            if (main) mainBusy = false else backBusy = false
            settleGpu()
        }
    }

    /** Open, keep or close the GPU games to match the wanted setting and net. */
    private fun applyGpu() {
        // A setting that has already failed counts as none, so it is not retried until gpuCheck
        // clears gpuFailedFor.
        val want = gpuWanted?.takeIf { it != gpuFailedFor }
        val cur = gpuOpen
        // An open kit is closed when GPU games are off or when the tier or setting no longer
        // matches; both engines drop it under gpuLock before the native close, so neither keeps a
        // reference to a closed kit.
        if (cur != null && (want == null || cur.first != net || cur.second != want)) {
            synchronized(gpuLock) {
                ptds[cur.first]?.engine?.gpu = null
                backEngine?.gpu = null
                gpuOwner = GpuSlot.MAIN
                gpuOpen = null
            }
            // A failing close is ignored; the kit is forgotten either way.
            runCatching { cur.third.close() }
            AppLog.i("GPU games closed (" + (if (want == null) "off" else "net or setting changed") + ")")
            gpuState = "off"
        }
        // Also reached right after a close, so a tier or setting change reopens the kit in the
        // same call.
        if (want != null && gpuOpen == null) {
            val t0 = System.nanoTime() / 1_000_000
            // Load or open failures record the setting in gpuFailedFor and return, leaving gpuOpen
            // null and the kit off.
            if (!VkGamesNative.load()) {
                gpuFailedFor = want
                gpuState = "failed: library not loaded (${VkGamesNative.loadError})"
                AppLog.error("GPU games: $gpuState")
                return
            }
            val dir = PureTdNative.files()
            VkGamesNative.nativeSetTile(want.tile)
            val vk = VkGamesNative.nativeOpen(
                File(dir, net.cubeless).path,
                File(EngineFiles.writableDir(), "puretd-bearoff.bin").path,
                cores, 16384, -1, want.fma, false,
            )
            if (vk == 0L) {
                gpuFailedFor = want
                gpuState = "failed: the GPU could not be opened"
                AppLog.error("GPU games: $gpuState (fma ${want.fma}, tile ${want.tile}, net ${net.name})")
                return
            }
            val device = runCatching { VkGamesNative.nativeDevice(vk) }.getOrDefault("?")
            // The kit is built on the selected tier's native handle, with cores as its thread
            // count.
            val g = GpuGames(ptdHandle, vk, cores)
            val e = engine
            // The callback only marks the setting failed; on the next applyGpu the setting then
            // counts as off, so the kit is closed.
            e.onGpuFailure = { why ->
                gpuFailedFor = want
                gpuState = "failed: $why"
            }
            // Published before settleGpu, so settleGpu can hand the new kit to the slot that
            // should own it.
            gpuOpen = Triple(net, want, g)
            settleGpu()
            gpuState = "on: $device, fma ${want.fma}, tile ${want.tile}, net ${net.name}"
            AppLog.i("GPU games opened in ${System.nanoTime() / 1_000_000 - t0} ms: $gpuState")
        }
    }

    /** Closes the GPU games and runs the native self test. */
    suspend fun gpuCheck(): String = withContext(dispatcher) {
        // Clearing gpuWanted for one call makes applyGpu close any open kit before the self test;
        // the setting is then restored and its failure forgotten, so the kit reopens on the next
        // main search.
        val keep = gpuWanted
        gpuWanted = null
        applyGpu()
        gpuWanted = keep
        gpuFailedFor = null
        if (!VkGamesNative.load()) {
            return@withContext "Library not loaded: ${VkGamesNative.loadError}\nBEST none (no library)"
        }
        val dir = PureTdNative.files()
        // An exception from the self test becomes part of the returned report instead of
        // propagating.
        runCatching {
            VkGamesNative.nativeSelfTest(
                File(dir, net.cubeless).path,
                File(EngineFiles.writableDir(), "puretd-bearoff.bin").path,
                -1,
            )
        }.getOrElse { "GPU check failed: $it\nBEST none (error)" }
    }

    /** Main-search worker threads. */
    val cores = Runtime.getRuntime().availableProcessors()
    /**
     * Main-search threads during a game; runTracked clamps this to 1..cores, and outside a game it
     * uses all cores.
     */
    @Volatile var gameThreads: Int = cores
    /**
     * Last thread count logged, so the log line appears only on a change; touched only on the
     * engine thread.
     */
    private var lastThreads = 0

    /** Background-search worker threads. */
    @Volatile var backgroundThreads: Int = defaultBackgroundThreads(cores)

    /** Run the background workers at a lowered priority. */
    @Volatile var backgroundLow: Boolean = true

    /** Time budgets of watched searches. */
    @Volatile var analysisLimitMs: Long = 15_000
    /**
     * playLimitMs bounds Waiting.PLAY searches and analysisLimitMs bounds Waiting.ANALYSIS ones;
     * unwatched searches have no budget.
     */
    @Volatile var playLimitMs: Long = 5_000

    /**
     * Copied onto the engine before each search; main searches waited for as analysis always get
     * false.
     */
    @Volatile var gamesOnErrorsOnly: Boolean = true
    /** Copied onto the background engine as its gatesOnly. */
    @Volatile var backgroundGatesOnly: Boolean = true
    /**
     * Copied unchanged onto both the main and the background engines before each search.
     */
    @Volatile var gamesGap: Float = 0.005f

    /** Race depth used by searches that run inside a game. */
    @Volatile var raceDepth: Int = 3

    /** What the engines are running right now. */
    private val _activity = MutableStateFlow<List<EngineActivity>>(emptyList())
    /**
     * tracked adds a row when a search starts and removes it when it ends.
     */
    val activity: StateFlow<List<EngineActivity>> = _activity
    /**
     * Incremented under the service lock, so every row gets a distinct id.
     */
    private var activityId = 0L

    /** Progress of the watched search. */
    internal val watchedProgress = WatchedProgress()
    /**
     * stopSearch can clear a bar that is still shown while no watched search runs.
     */
    val progress: StateFlow<SearchProgress?> = watchedProgress.flow

    /**
     * The label comes from an EngineLabel in the caller's context, or else a default for the kind;
     * the row rides in the context as an ActivityElement, so later steps can attach the engine to
     * it.
     */
    private suspend fun <T> tracked(kind: ActivityKind, block: suspend () -> T): T {
        val caller = currentCoroutineContext()[EngineLabel.Key]
        val what = caller?.what ?: when (kind) {
            ActivityKind.PLAY -> "The computer's move"
            ActivityKind.ANALYSIS -> "Analysis"
            ActivityKind.BACKGROUND -> "Background search"
        }
        val a = synchronized(this) {
            EngineActivity(
                ++activityId,
                kind,
                what,
                caller?.owned ?: false,
                caller,
            )
        }
        // update retries under contention, so concurrent starts and ends never lose a row.
        _activity.update { it + a }
        try {
            return withContext(ActivityElement(a)) { block() }
        } finally {
            // Removed even when the search throws or is cancelled.
            _activity.update { it - a }
        }
    }

    /** The watched search's monitor. */
    @Volatile internal var watched: SearchMonitor? = null

    /** Identity of a watched search, for its progress bar. */
    private var searchId = 0L

    /** Unwatched searches in flight, so Stop can reach them. */
    private val unwatched = Collections.synchronizedList(ArrayList<SearchEngine>())

    /**
     * Each is created on first use; backgroundLow picks one per search, so both threads may come
     * to exist.
     */
    private val backgroundLowDispatcher: CoroutineDispatcher by lazy { backgroundThread(low = true) }
    private val backgroundNormalDispatcher: CoroutineDispatcher by lazy { backgroundThread(low = false) }

    /** Background engines: one per net, sharing the main engine's networks. */
    private val backgrounds = EnumMap<PureTdNet, Ptd>(PureTdNet::class.java)
    /**
     * Remembers the retired kinds already reported, so get logs the substitution once per kind.
     */
    private val retiredAsked: MutableSet<EngineKind> =
        Collections.synchronizedSet(LinkedHashSet())

    /**
     * Completed by start once the library is loaded and the selected tier is open; after that
     * start returns at once.
     */
    private val ready = CompletableDeferred<Unit>()

    /** The engine kind the analysis view uses; re-read on each call. */
    @Volatile
    var analysisKind: EngineKind = EngineKind.PURETD

    /**
     * Reads analysisKind on every call, so changing the kind redirects later analysis without
     * rebuilding this object.
     */
    val analysis: AnalysisEngine = view { analysisKind }

    /** The activity of the main search now running, or null. */
    @Volatile private var mainRunning: EngineActivity? = null

    /**
     * The second check runs on the single engine thread, where callers run one after another, so
     * two racing callers never both load the library.
     */
    suspend fun start() {
        if (ready.isCompleted) return
        withContext(dispatcher) {
            if (ready.isCompleted) return@withContext // another caller raced us
            // A load failure is logged and rethrown, leaving ready incomplete so a later call
            // tries again.
            runCatching { PureTdNative.load() }.onFailure {
                AppLog.error("Engine library failed to load", it); throw it
            }
            AppLog.i("Engine library loaded: PureTD 8761df7 (2026-12-03)")
            // Opening the tier here makes a network failure show up in start, not in the first
            // search.
            ptd(net) // open the selected tier now
            ready.complete(Unit)
        }
    }

    /** The native engine for a tier, opened on first use and kept. */
    @Synchronized private fun ptd(n: PureTdNet): Ptd = ptds.getOrPut(n) {
        // getOrPut runs this block only for an absent tier, under the service lock.
        val t0 = System.nanoTime() / 1_000_000
        val dir = PureTdNative.files()
        val h = PureTdNative.nativeOpen(
            File(dir, n.cubeless).path,
            File(dir, n.cubeful).path,
            File(EngineFiles.writableDir(), "puretd-bearoff.bin").path,
            Runtime.getRuntime().availableProcessors(),
        )
        // A zero handle means the networks did not open; error throws, so nothing is stored and
        // the next call tries again.
        if (h == 0L) {
            AppLog.error("PureTD 8761df7 (2026-12-03) failed to open networks " +
                "${n.label} (${n.cubeless}, ${n.cubeful})")
            error("PureTD engine failed to load its networks")
        }
        AppLog.i("Engine opened: PureTD 8761df7 (2026-12-03), networks " +
            "${n.label} (${n.cubeless}, ${n.cubeful}), " +
            "${System.nanoTime() / 1_000_000 - t0} ms")
        // The engine carries the tier's engine name, which the analysis view reports as its name.
        Ptd(h, PureTdEngine(h, engineName = n.engineName))
    }

    /** Hard stop for the watched search and every background search. */
    fun stopSearch() {
        // With a watched search, only its monitor is asked to stop; onEngineThread's finally
        // clears the budget, the monitor and the bar.
        watched?.let {
            it.requestStop()
        } ?: progress.value?.let {
            // A progress bar with nothing running: clear it.
            AppLog.i("Stop: no search running, cleared a leftover " +
                "progress bar (\"${it.what}\", " +
                "${(System.nanoTime() / 1_000_000 - it.startedAt) / 1000} s)")
            watchedProgress.end(it.id)
        }
        // Background searches are stopped whether or not a watched search was running.
        stopBackground()
    }

    /** Stop the unwatched searches only. */
    fun stopBackground() {
        // Snapshot under the list's lock, then stop outside it.
        synchronized(unwatched) { unwatched.toList() }.forEach { it.stopNow() }
    }

    /** An unwatched search, registered on its engine so Stop can reach it. */
    private suspend fun <T> unwatchedRun(
        e: SearchEngine, run: (SearchEngine) -> T,
    ): T {
        // The row from tracked, if any, gets this engine, so stopActivity can stop this one
        // search.
        val a = currentCoroutineContext()[ActivityElement.Key]?.activity
        a?.engine = e
        unwatched.add(e)
        try {
            // The finally always unregisters the engine and detaches it from the row, even when
            // the block throws or is cancelled; a caller that goes away stops the search.
            return unwatchedRun(run, e, a)
        } finally {
            unwatched.remove(e)
            a?.engine = null
        }
    }

    /** Stop the search behind one activity row: a background search by its
     *  engine, anything else with the whole-search stop. */
    fun stopActivity(a: EngineActivity) {
        AppLog.i("Data and help: Stop on " +
            "\"${a.what}\" (${a.kind})")
        // Background rows have their own engine to stop; play and analysis rows go through
        // stopSearch, which also stops every background search.
        if (a.kind == ActivityKind.BACKGROUND) {
            a.engine?.stopNow()
        } else stopSearch()
    }

    /** Whether the main and the background search each have a slot. */
    val twoSlots: Boolean
        get() = analysisKind.current == EngineKind.PURETD

    /** A single-thread dispatcher for background searches, optionally at a
     *  lowered priority. */
    private fun backgroundThread(low: Boolean): CoroutineDispatcher =
        Executors.newSingleThreadExecutor {
            // The wrapper runs when the executor starts its single thread, so the nice value is
            // set on that thread before it takes any work.
            Thread(null, {
                if (low) {
                    val rc = PureTdNative.nativeSetThreadNice(BACKGROUND_NICE)
                    // A non-zero result is only logged; the thread runs at normal priority.
                    if (rc != 0)
                        AppLog.i("Could not lower the analysis priority (error $rc)")
                }
                it.run()
            }, if (low) "analysis-low" else "analysis", 4 * 1024 * 1024).apply {
                isDaemon = true
            }
        }.asCoroutineDispatcher()
    /**
     * Read on each search, so toggling backgroundLow moves later searches to the other thread.
     */
    private val backgroundDispatcher: CoroutineDispatcher
        get() = if (backgroundLow) backgroundLowDispatcher
                else backgroundNormalDispatcher

    /** The engine for a kind; retired kinds are played by PureTD. */
    fun get(kind: EngineKind): SearchEngine {
        // add returns true only the first time, so each retired kind is logged once.
        if (kind.retired && retiredAsked.add(kind)) {
            AppLog.i("${kind.label} is no longer in the app: PureTD plays and analyzes instead")
        }
        // Every kind gets the selected tier's engine, with cubefulCheckers copied onto it on each
        // call.
        return engine.also { it.cubefulCheckers = cubefulCheckers }
    }

    /** An analysis engine that re-reads its kind on every call. */
    fun view(kind: () -> EngineKind): AnalysisEngine = object : AnalysisEngine {
        // Resolved anew on each call, so the tier and kind in effect at that moment are used.
        private val e: SearchEngine
            get() = this@EngineService.get(kind())

        // PureTD reports the selected tier's engine name; any other current kind reports its
        // label.
        override val name: String
            get() = kind().current.let { if (it == EngineKind.PURETD) net.engineName else it.label }

        override fun rankMoves(board: Board, ctx: CubeContext, d1: Int, d2: Int, plies: Int, played: Move?) =
            e.rankMoves(board, ctx, d1, d2, plies, played)

        override fun chooseMove(board: Board, ctx: CubeContext, d1: Int, d2: Int, level: CpuLevel) =
            e.chooseMove(board, ctx, d1, d2, level)

        override fun bestPlayChances(board: Board, ctx: CubeContext, d1: Int, d2: Int) =
            e.bestPlayChances(board, ctx, d1, d2)

        override fun cubeDecision(board: Board, ctx: CubeContext, plies: Int) =
            e.cubeDecision(board, ctx, plies)

        override fun cubeDecisionAtLevel(board: Board, ctx: CubeContext, level: CpuLevel) =
            e.cubeDecisionAtLevel(board, ctx, level)

        override fun cachedCube(board: Board, ctx: CubeContext, plies: Int) =
            e.cachedCube(board, ctx, plies)

        override fun luck(board: Board, ctx: CubeContext, d1: Int, d2: Int, firstRoll: Boolean) =
            e.luck(board, ctx, d1, d2, firstRoll)

        override fun positionId(board: Board, onRoll: Int) =
            e.positionId(board, onRoll)

        override fun matchId(ctx: CubeContext, d1: Int, d2: Int) =
            e.matchId(ctx, d1, d2)
    }

    /**
     * Unlike analysis, this view's kind never changes.
     */
    fun of(kind: EngineKind): AnalysisEngine = view { kind }

    /** Run a main search. A search someone waits for (or a preempting label)
     *  first stops a preemptible main search. */
    suspend fun <T> run(
        kind: EngineKind? = null,
        waiting: Waiting? = null,
        block: (SearchEngine) -> T,
    ): T {
        // A main search of a game marks the service as in a game until a main search outside one.
        inGame = currentCoroutineContext()[GameRun.Key] != null
        // Preemption happens before the search queues for the single engine thread, so a waiting
        // search stops a preemptible one instead of waiting behind it.
        if (waiting != null || currentCoroutineContext()[EngineLabel.Key]?.preempts == true) {
            // Only a running main search whose label is preemptible is stopped, and its label is
            // flagged as preempted.
            mainRunning?.takeIf { it.label?.preemptible == true }?.let { r ->
                r.label?.preempted = true
                r.engine?.stopNow()
                AppLog.i("\"${r.what}\" stopped: a search someone waits for goes first")
            }
        }
        // A main search nobody waits for is listed as background, though it still runs on the
        // engine thread.
        val activityKind = when (waiting) {
            null -> ActivityKind.BACKGROUND
            Waiting.PLAY -> ActivityKind.PLAY
            Waiting.ANALYSIS -> ActivityKind.ANALYSIS
        }
        return tracked(activityKind) { runTracked(kind, waiting, block) }
    }

    private suspend fun <T> runTracked(
        kind: EngineKind?,
        waiting: Waiting?,
        block: (SearchEngine) -> T,
    ): T {
        start()
        return withContext(dispatcher) {
            // Example: on 8 cores in a game, gameThreads 12 gives 8 and 0 gives 1; outside a game
            // the count is always 8.
            val threads = (if (inGame) gameThreads else cores).coerceIn(1, cores)
            if (threads != lastThreads) {
                lastThreads = threads
                AppLog.i("Main searches: $threads threads (" +
                    (if (inGame) "in a game" else "outside a game") + ")")
            }
            // Set before every main search, because all main searches share this handle.
            PureTdNative.nativeSetThreads(ptdHandle, threads)
            // GPU setup errors are logged and the search goes ahead.
            runCatching { applyGpu() }.onFailure {
                AppLog.error("GPU games could not be set up", it)
            }
            // The slot is claimed after applyGpu, so settleGpu sees the kit as it stands for this
            // search.
            enterSlot(true)
            val act = currentCoroutineContext()[ActivityElement.Key]?.activity
            // Lets run find and preempt this search from other coroutines; cleared in the finally.
            mainRunning = act
            try {
                onEngineThread(kind, waiting, threads, block)
            } finally {
                mainRunning = null
                exitSlot(true)
            }
        }
    }

    private suspend fun <T> onEngineThread(
        kind: EngineKind?,
        waiting: Waiting?,
        threads: Int,
        block: (SearchEngine) -> T,
    ): T {
        // A null kind means the analysis view's current kind.
        val e = get(kind ?: analysisKind)
        e.gamesOnErrorsOnly = gamesOnErrorsOnly && waiting != Waiting.ANALYSIS
        e.gamesGap = gamesGap
        // Race depth applies only inside a GameRun context; elsewhere it is 0.
        e.raceDepth = if (currentCoroutineContext()[GameRun.Key] != null) raceDepth else 0
        e.gatesOnly = false
        (e as? PureTdEngine)?.let {
            it.gameThreads = threads
            // Main searches never lower their worker threads' priority.
            it.workerInit = null
        }
        // Unwatched searches get no monitor, time budget or progress bar; only stopBackground or
        // their activity row reaches them.
        if (waiting == null) {
            return unwatchedRun(e, block)
        }
        val mon = SearchMonitor()
        // Changed only on the engine thread, so no lock is needed; the id ties this bar's start to
        // its end.
        searchId += 1
        val id = searchId
        val started = System.nanoTime() / 1_000_000
        val limit = if (waiting == Waiting.PLAY) playLimitMs else analysisLimitMs
        return coroutineScope {
            // The time budget: the engine thread is busy with the search,
            // so the timer runs elsewhere.
            val budget = launch(Dispatchers.Default) {
                // Example: with playLimitMs 5000 a play search is asked to stop 5 s after this
                // point; if it finishes in 2 s, the finally cancels the timer first.
                delay(limit)
                mon.requestStop()
            }
            try {
                // runWatched attaches the monitor, publishes the progress bar and clears both when
                // the block ends.
                runWatched(e, mon, block, id, started, limit, waiting)
            } finally {
                budget.cancel()
            }
        }
    }

    /** Run a background search on the background engine of the current net. */
    suspend fun <T> runBackground(block: (SearchEngine) -> T): T =
        tracked(ActivityKind.BACKGROUND) { runBackgroundTracked(block) }

    /**
     * Mirrors runTracked for the background slot, with its own thread, engine and thread count,
     * and copies the service settings onto the engine on every call.
     */
    private suspend fun <T> runBackgroundTracked(block: (SearchEngine) -> T): T {
        start()
        val gates = backgroundGatesOnly
        val race = if (currentCoroutineContext()[GameRun.Key] != null) raceDepth else 0
        return withContext(backgroundDispatcher) {
            val threads = backgroundThreads.coerceIn(1, cores)
            val n = net
            // Opened on first use for a tier and then kept.
            val b = backgrounds[n] ?: openBackground(n, threads)
            PureTdNative.nativeSetThreads(b.handle, threads)
            b.engine.cubefulCheckers = cubefulCheckers
            b.engine.gamesOnErrorsOnly = gamesOnErrorsOnly
            b.engine.gamesGap = gamesGap
            b.engine.raceDepth = race
            b.engine.gatesOnly = gates
            b.engine.gameThreads = threads
            // With backgroundLow, the engine gets a hook that lowers the priority of the thread
            // that runs it.
            b.engine.workerInit = if (backgroundLow) {
                { PureTdNative.nativeSetThreadNice(BACKGROUND_NICE) }
            } else null
            // After a tier change the previous background engine drops the GPU before the new one
            // becomes backEngine, so a stale engine never keeps the kit.
            if (backEngine !== b.engine) {
                synchronized(gpuLock) {
                    backEngine?.gpu = null
                    backEngine = b.engine
                }
            }
            // Claiming the slot may hand the GPU to this engine, as gpuSlotWanted decides.
            enterSlot(false)
            try {
                unwatchedRun(b.engine, block)
            } finally {
                exitSlot(false)
            }
        }
    }

    /** A background engine sharing the networks of the net's main engine. */
    private fun openBackground(n: PureTdNet, threads: Int): Ptd {
        // nativeShare builds an engine on the main tier's networks, opening that tier first if
        // needed.
        val handle = PureTdNative.nativeShare(ptd(n).handle, threads)
        // A zero handle throws before anything is stored, so the next search tries again.
        check(handle != 0L) { "PureTD background engine failed" }
        // The background engine gets a fresh MatchEquityTable of its own.
        return Ptd(handle, PureTdEngine(handle, MatchEquityTable(), n.engineName)).also {
            backgrounds[n] = it
        }
    }

    /**
     * Settings are equal when fma and tile match; applyGpu uses this to decide whether to reopen,
     * and to tell whether a setting has already failed.
     */
    data class GpuSetting(val fma: Boolean, val tile: String)

    /**
     * gpuSlotWanted: with the setting on and PureTD current, a game always gives BACKGROUND;
     * outside a game it gives BACKGROUND only while the background is busy and main is idle.
     * defaultBackgroundThreads: 16 cores give 4, and 3 cores give 1.
     */
    companion object {
        /** Nice value of lowered-priority background workers. */
        const val BACKGROUND_NICE = 10

        /** A quarter of the cores, at least one. */
        fun defaultBackgroundThreads(cores: Int) = (cores / 4).coerceAtLeast(1)

        /** The slot that should own the GPU games. */
        internal fun gpuSlotWanted(
            setting: Boolean,
            inGame: Boolean,
            twoSlots: Boolean,
            mainBusy: Boolean,
            backBusy: Boolean,
        ): GpuSlot =
            if (setting && twoSlots && (inGame || backBusy && !mainBusy)) GpuSlot.BACKGROUND
            else GpuSlot.MAIN
    }
}
