/*
 * Connects the sync engine's host interface to the app's settings store, game history and
 * positions repositories. Each call reads a fresh settings snapshot through now(). Writes go
 * through settings.update with copy, so fields it does not name keep their values. Custom boards
 * travel as JSON strings and come back as four fixed slots. After a merge, applied() reruns the
 * library limit, the learned-position trim and the rating recomputation.
 */
package com.pellevan.backgammonplyground.data.sync

import com.pellevan.backgammonplyground.data.CustomBoard
import com.pellevan.backgammonplyground.data.PositionsRepository
import com.pellevan.backgammonplyground.data.Repository
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.data.SettingsStore
import com.pellevan.backgammonplyground.data.appJson
import kotlinx.coroutines.flow.first
import java.util.UUID

/**
 * The app's [SyncHost]: wires sync to the real settings store, library,
 * storage and identity.
 *
 * @param ask asks the user what to do when the library exceeds its cap and
 *   returns the answer.
 */
class AppSyncHost(
    private val repository: Repository,
    private val positions: PositionsRepository,
    private val settings: SettingsStore,
    override val deviceName: String,
    override val appVersion: String,
    private val ask: suspend (total: Int, max: Int) -> CapChoice,
    private val onStage: (String) -> Unit,
    private val onLog: (String) -> Unit,
) : SyncHost {

    /**
     * Takes only the first emission of the settings flow, so every caller sees the current
     * snapshot rather than a cached one.
     */
    private suspend fun now(): Settings = settings.settings.first()

    /**
     * The first call, made while the stored id is empty, creates and saves a random UUID. Later
     * calls return that saved id.
     */
    override suspend fun deviceId(): String {
        val s = now()
        if (s.syncDeviceId.isNotEmpty()) return s.syncDeviceId
        val fresh = UUID.randomUUID().toString()
        settings.update { it.copy(syncDeviceId = fresh) }
        return fresh
    }

    override suspend fun prefs(): Prefs {
        val s = now()
        return Prefs(
            labels = s.myLabels,
            labelsAt = s.syncLabelsAt,
            boards = s.customBoards.map { b -> b?.let { appJson.encodeToString(CustomBoard.serializer(), it) } },
            boardsAt = s.syncBoardsAt,
        )
    }

    override suspend fun savePrefs(prefs: Prefs) {
        // Always four board slots; unreadable entries become empty slots.
        val boards = List(4) { i ->
            prefs.boards.getOrNull(i)?.let { text ->
                runCatching { appJson.decodeFromString(CustomBoard.serializer(), text) }.getOrNull()
            }
        }
        // Labels and boards are replaced together with their timestamps in one update.
        settings.update {
            it.copy(
                myLabels = prefs.labels,
                syncLabelsAt = prefs.labelsAt,
                customBoards = boards,
                syncBoardsAt = prefs.boardsAt,
            )
        }
    }

    override suspend fun libraryMax(): Int = now().libraryMax
    /**
     * Returns the size of the history list.
     */
    override suspend fun libraryCount(): Int = repository.history().size
    override suspend fun setLibraryMax(max: Int) = settings.update { it.copy(libraryMax = max) }

    override suspend fun askCap(total: Int, max: Int): CapChoice = ask(total, max)

    override suspend fun applied() {
        // Re-apply the side effects a merge can change.
        repository.enforceLibraryLimit()
        // Reads learnedKeep after the merge has been saved, so a merged setting takes effect here.
        positions.trimLearned(now().learnedKeep)
        repository.recomputeRatings()
    }

    override fun stage(text: String) = onStage(text)
    override fun log(text: String) = onLog(text)
}
