/*
 * Persists matches through the database's match DAO: a match row is created first, each finished
 * game is then inserted against it and the row's score and game count are advanced, while the
 * in-progress match is kept as one serialized JSON row. Match creation also trims the library to
 * the size that the optional libraryMax provider reports. Loading the in-progress match gives back
 * null for unreadable data and moves retired opponents onto their replacement engine.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.CpuLevel
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.GameSummary
import com.pellevan.backgammonplyground.core.MatchRules
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.MistakeRate
import com.pellevan.backgammonplyground.core.Opponent
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Stores matches, their games and the unfinished match in the app database.
 */
class Repository(private val db: AppDatabase) {

    /**
     * One DAO instance serves every call below; the database itself is kept for reaching the sync
     * store.
     */
    private val dao = db.matches()

    var onNewBlunder: (suspend (SavedBlunder) -> Unit)? = null

    var fileMarked: (suspend () -> Boolean)? = null

    /**
     * Start a new match: one empty row in the library. Games are
     * added to it afterwards, one by one.
     */
    suspend fun createMatch(
        rules: MatchRules,
        level: CpuLevel,
        mistakes: MistakeRate?,
        engine: EngineKind = EngineKind.PURETD,
    ): Long {
        // The returned row id is what later MatchState.id values carry into saveFinishedGame.
        val id = dao.insertMatch(
            MatchEntity(
                startedAt = System.currentTimeMillis(),
                targetPoints = rules.length,
                opponent = Opponent.key(level, mistakes, engine),
                cube = rules.useCube,
                jacoby = rules.jacoby,
                crawford = rules.crawford,
            ),
        )
        // Runs after the insert, so the new match already counts towards the limit.
        enforceLibraryLimit()
        return id
    }

    /** Provides the library size limit; null means no limit. */
    var libraryMax: (suspend () -> Int)? = null

    /**
     * Drops the matches over the library limit, together with their
     * sync records.
     *
     * No limit provider, or a limit of zero or less, means no limit.
     * Returns the number of matches that were dropped.
     */
    suspend fun enforceLibraryLimit(): Int {
        // With a provider returning 0, takeIf yields null and the method returns 0 without reading
        // history.
        val max = libraryMax?.invoke()?.takeIf { it > 0 } ?: return 0
        val over = matchesOverLimit(dao.history(), max)
        // Each match that matchesOverLimit picks from the full history is removed by id through
        // the sync store.
        over.forEach { db.sync().dropMatch(it.id) }
        return over.size
    }

    /** Save the current (unfinished) match. */
    suspend fun saveCurrent(m: MatchState) {
        dao.saveCurrent(CurrentMatchEntity(json = appJson.encodeToString(m)))
    }

    /** The match to continue: null when there is none or its stored
     * form can no longer be read. */
    suspend fun loadCurrent(): MatchState? {
        val persisted = dao.current() ?: return null
        // A decode failure is treated like no saved match; the stored row is left in place.
        val m = runCatching {
            appJson.decodeFromString<MatchState>(persisted.json)
        }.getOrNull() ?: return null
        if (!m.engine.retired) return m
        // A retired opponent: rather than dropping the saved match,
        // continue it against the engine's current replacement.
        AppLog.i("Match in progress against ${m.engine.label}: continues against PureTD")
        // copy keeps every other field of the match, so play resumes at the same position and
        // score.
        return m.copy(engine = m.engine.current)
    }

    /** Wipe the unfinished match. */
    suspend fun clearCurrent() = dao.clearCurrent()

    /**
     * Save a finished game together with its summary, then
     * update the match it belongs to (score and game count).
     */
    suspend fun saveFinishedGame(m: MatchState, summary: GameSummary) {
        val g = m.game
        // Throws when the game has no result, before anything is written.
        val result = requireNotNull(g.result)
        dao.insertGame(
            GameEntity(
                matchId = m.id,
                gameNumber = m.gameNumber,
                finishedAt = System.currentTimeMillis(),
                winner = result.winner,
                resultType = result.type.name,
                points = result.points,
                summaryJson = appJson.encodeToString(summary),
                fullStateJson = appJson.encodeToString(g),
                scoreWhiteBefore = m.score[0],
                scoreBlackBefore = m.score[1],
            ),
        )
        // If the match row is gone, the game row stays inserted but no score is updated.
        val row = dao.match(m.id) ?: return
        // Winner indexes the score list, 0 for white and 1 for black; score [3,1] with white
        // winning 2 points becomes [5,1]. The copy leaves m.score unchanged.
        val score = m.score.toMutableList().also { it[result.winner] += result.points }
        dao.upsertMatch(
            row.copy(
                scoreWhite = score[0],
                scoreBlack = score[1],
                games = row.games + 1,
            ),
        )
    }

    var onMatchFinished: (suspend (Long) -> Unit)? = null
}
