/*
 * Persists matches through the database's match DAO: a match row is created first, each finished
 * game is then inserted against it and the row's score and game count are advanced, while the
 * in-progress match is kept as one serialized JSON row. Match creation also trims the library to
 * the size that the optional libraryMax provider reports. Loading the in-progress match gives back
 * null for unreadable data and moves retired opponents onto their replacement engine. The sections
 * below go on with finishing, reading, re-analysing, clearing and importing matches, the blunder
 * archive and the statistics.
 *
 * Holds the shared JSON settings and picks matches to drop once the total count passes max. The
 * excess is counted over all matches, but only non-zero-status ones are returned: for example, 12
 * matches with max 10 gives the two oldest by startedAt.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.Blunders
import com.pellevan.backgammonplyground.core.CpuLevel
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.DiceTotals
import com.pellevan.backgammonplyground.core.Elo
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.GameState
import com.pellevan.backgammonplyground.core.GameSummary
import com.pellevan.backgammonplyground.core.Labels
import com.pellevan.backgammonplyground.core.MatImport
import com.pellevan.backgammonplyground.core.MatchRules
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.MistakeRate
import com.pellevan.backgammonplyground.core.Opponent
import com.pellevan.backgammonplyground.core.PerformanceTotals
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.core.Summaries
import com.pellevan.backgammonplyground.core.WinType
import com.pellevan.backgammonplyground.core.XgImport
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.core.turned
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Skips unknown keys and writes default values when encoding.
 */
val appJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

// Oldest non-zero-status matches that exceed the allowed total of `max`.
fun matchesOverLimit(all: List<MatchEntity>, max: Int): List<MatchEntity> =
    all.filter { it.status != 0 }.sortedBy { it.startedAt }.take((all.size - max).coerceAtLeast(0))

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
                length = rules.length,
                cpuLevel = Opponent.key(level, mistakes, engine),
                useCube = rules.useCube,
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
                number = m.gameNumber,
                finishedAt = System.currentTimeMillis(),
                winner = result.winner,
                winType = result.type.name,
                points = result.points,
                summary = appJson.encodeToString(summary),
                record = appJson.encodeToString(g),
                scoreBeforeHuman = m.score[0],
                scoreBeforeCpu = m.score[1],
            ),
        )
        // If the match row is gone, the game row stays inserted but no score is updated.
        val row = dao.match(m.id) ?: return
        // Winner indexes the score list, 0 for white and 1 for black; score [3,1] with white
        // winning 2 points becomes [5,1]. The copy leaves m.score unchanged.
        val score = m.score.toMutableList().also { it[result.winner] += result.points }
        dao.upsertMatch(
            row.copy(
                humanScore = score[0],
                cpuScore = score[1],
                games = row.games + 1,
            ),
        )
    }

    // Closes out matches on top of a MatchDao and reads their results back. finishMatch loads the
    // stored match and its game summaries, totals each seat's performance, then stamps the end
    // time, status, score and winner. It may also re-rate the human from the history of rated
    // matches before saving. Only after the upsert does it fire onMatchFinished and then call
    // enforceLibraryLimit. matchOver and blundersOf read back the saved status and the decoded
    // blunder records.
    /** Called with the id of each match once its outcome has been saved. */
    var onMatchFinished: (suspend (Long) -> Unit)? = null

    /** Record the outcome once a match ends. A match with no recorded games is deleted instead.
     *  The rating is only updated when [m] was completed, has a fixed length, has a winner and
     *  counts toward Stats. */
    suspend fun finishMatch(m: MatchState, abandoned: Boolean = false) {
        // A match missing from storage is skipped silently, so neither the callback nor
        // enforceLibraryLimit runs.
        val row = dao.match(m.id) ?: return
        val summaries = dao.games(m.id).map { appJson.decodeFromString<GameSummary>(it.summary) }
        if (summaries.isEmpty()) { // no games recorded — nothing worth keeping
            dao.deleteMatch(m.id)
            return
        }
        // Each game's performance list is indexed by seat, with index 0 summed as the human and
        // index 1 as the CPU.
        val human = summaries.fold(PerformanceTotals()) { acc, g -> acc + g.performance[0] }
        val cpu = summaries.fold(PerformanceTotals()) { acc, g -> acc + g.performance[1] }
        // Status 1 marks a completed match and 2 an abandoned one, and matchOver treats any
        // nonzero status as over.
        val recorded = if (abandoned) 2 else 1

        var finished = row.copy(
            finishedAt = System.currentTimeMillis(), status = recorded,
            humanScore = m.score[0], cpuScore = m.score[1], winner = m.winner,
            humanPerformance = appJson.encodeToString(human), cpuPerformance = appJson.encodeToString(cpu)
        )

        // Re-rate only a completed match with a fixed length and a winner that counts toward Stats.
        if (!abandoned && m.rules.length > 0 && m.winner != null && row.inStats) {
            val history = dao.ratedMatchesChronological()
            // The human starts from 1500 when no rated match exists, and otherwise from the latest
            // rated match's eloAfter.
            val ratingBefore = history.lastOrNull()?.eloAfter ?: Elo.START
            // Experience is the summed length of past rated matches, so three 5-point matches give
            // 15.
            val experience = history.sumOf { it.length }
            val cpuRating = Elo.cpuRating(m.cpuLevel, m.mistakes)
            // The comparison m.winner == 0 tells Elo.update whether the human won.
            val ratingAfter = Elo.update(ratingBefore, experience, cpuRating, m.rules.length, m.winner == 0)
            finished = finished.copy(eloBefore = ratingBefore, eloAfter = ratingAfter)
        }
        // The row is saved before the callback, so listeners can see the finished match.
        dao.upsertMatch(finished)
        onMatchFinished?.invoke(m.id)
        enforceLibraryLimit()
    }

    /** True once a match has been finalised, or when it no longer exists. */
    suspend fun matchOver(id: Long): Boolean = dao.match(id)?.let { it.status != 0 } ?: true

    /** A match's human blunders, decoded. Blunders the user has marked are only included when
     *  [marked] is set; rows that fail to decode are skipped. */
    suspend fun blundersOf(matchId: Long, marked: Boolean = false): List<SavedBlunder> =
        dao.blundersOfMatch(matchId)
            .filter { !it.opponent && (marked || !it.marked) }
            .mapNotNull { row ->
                runCatching { SavedBlunder(row, appJson.decodeFromString<DecisionRecord>(row.record)) }.getOrNull()
            }

    // Reads stored matches and games through the DAO and decodes each game's JSON record or summary
    // with appJson, silently skipping rows that fail to decode. The match report combines counts
    // over all games with totals over only the readable summaries. markForAnalysis decodes games,
    // flags qualifying decisions and writes each changed record back through the DAO.
    /**
     * Builds a match report: game count, wins per side, performance totals
     * per side summed over the games' readable summaries, and the match's
     * Elo before and after, if the match is stored.
     */
    suspend fun matchReport(matchId: Long): MatchReport {
        val games = dao.games(matchId)
        // Unreadable summaries are dropped, so performance totals can cover fewer games than the
        // count and win tallies.
        val summaries = games.mapNotNull {
            runCatching { appJson.decodeFromString<GameSummary>(it.summary) }.getOrNull()
        }
        val entity = dao.match(matchId)
        return MatchReport(
            games.size,
            listOf(games.count { it.winner == 0 }, games.count { it.winner == 1 }),
            summaries.fold(PerformanceTotals()) { acc, s -> acc.plus(s.performance[0]) },
            summaries.fold(PerformanceTotals()) { acc, s -> acc.plus(s.performance[1]) },
            entity?.eloBefore,
            entity?.eloAfter,
        )
    }

    suspend fun history(): List<MatchEntity> = dao.history()

    /**
     * Games whose record fails to decode are left out, so this list can be shorter than the DAO's.
     */
    suspend fun games(matchId: Long): List<Pair<GameEntity, GameState>> =
        dao.games(matchId).mapNotNull { e ->
            runCatching { e to appJson.decodeFromString<GameState>(e.record) }.getOrNull()
        }

    suspend fun match(id: Long): MatchEntity? = dao.match(id)

    /** Whether the match is played with the Jacoby rule; true when it is not found. */
    suspend fun isJacobyMatch(id: Long): Boolean = match(id)?.jacoby ?: true

    suspend fun savedGame(matchId: Long, number: Int): Pair<GameEntity, GameState>? {
        val e = dao.game(matchId, number) ?: return null
        // Returns null both when no such game exists and when its record cannot be decoded.
        return runCatching { e to appJson.decodeFromString<GameState>(e.record) }.getOrNull()
    }

    /** Every saved game that has decisions awaiting analysis. */
    suspend fun gamesWithPending(): List<GameKey> = dao.gamesWithPending()

    /**
     * Flags a match's games for analysis: every decision that is not automatic,
     * not already pending and has neither a checker nor a cube evaluation is
     * marked pending. Player 0's decisions always qualify, the other player's
     * only when [cpu] is set. Returns the keys of the games that gained
     * pending decisions.
     */
    suspend fun markForAnalysis(matchId: Long, cpu: Boolean): List<GameKey> {
        val touched = mutableListOf<GameKey>()
        // Undecodable games are never flagged.
        games(matchId).forEach { (e, g) ->
            var changed = false
            val decisions = g.decisions.map { d ->
                if (!d.auto && !d.pending && d.checker == null && d.cubeEval == null &&
                    (cpu || d.player == 0)
                ) {
                    changed = true
                    d.copy(pending = true)
                } else d
            }
            // Only changed games are written, so repeating the call on the same match returns an
            // empty list once everything is pending.
            if (changed) {
                // The rest of the entity is kept; only the encoded record is replaced.
                dao.updateGame(e.copy(record = appJson.encodeToString(g.copy(decisions = decisions))))
                touched += GameKey(matchId, e.number)
            }
        }
        return touched
    }

    // Reads a match's stored games through the DAO and decodes their JSON with appJson; dropPending
    // writes cleared states back, while humanMistakes only adds them up.
    /** Clear the pending flag on every decision of a match's games, returning how many were cleared. */
    suspend fun dropPending(matchId: Long): Int {
        var cleared = 0
        games(matchId).forEach { (entity, state) ->
            val pending = state.decisions.count { it.pending }
            // Only games that have pending decisions are rewritten, so unchanged rows get no
            // update call.
            if (pending > 0) {
                val done = state.decisions.map { it.copy(pending = false) }
                val updated = state.copy(decisions = done)
                // The state is re-encoded into a copy of the entity, so the entity's other fields
                // keep their values.
                dao.updateGame(entity.copy(record = appJson.encodeToString(updated)))
            }
            // Games with 2 and 0 pending decisions give a total of 2.
            cleared += pending
        }
        return cleared
    }

    /** The human's total mistakes across a match and the number of the first game with any. */
    suspend fun humanMistakes(matchId: Long): Pair<Int, Int?> {
        val games = gameSummaries(matchId)
        // Each summary's performance list must have an entry at index 0.
        val total = games.sumOf { (_, s) -> s.performance[0].mistakes }
        // Takes the first game in DAO order that has any mistakes; this is null when the total is
        // zero.
        val firstMistakeGame = games
            .firstOrNull { (_, s) -> s.performance[0].mistakes > 0 }?.first?.number
        return total to firstMistakeGame
    }

    /** Games of a match with their decoded summaries; rows whose summary fails to decode are skipped. */
    suspend fun gameSummaries(matchId: Long): List<Pair<GameEntity, GameSummary>> =
        dao.games(matchId).mapNotNull { e ->
            runCatching { e to appJson.decodeFromString<GameSummary>(e.summary) }.getOrNull()
        }

    // Stores re-analysis results and runs bulk deletions and toggles through MatchDao. A
    // re-analysed game has its JSON summary and
    // state rewritten, and then its match's per-player totals are rebuilt from every game summary.
    // Changes that affect statistics end by calling recomputeRatings.
    // ──────────────────────────── Re-analysis ────────────────────────────
    suspend fun saveReanalyzedGame(e: GameEntity, g: GameState, matchLength: Int): GameEntity {
        val r = e.copy(
            summary = appJson.encodeToString(GameSummary.serializer(), Summaries.of(g, matchLength)),
            record  = appJson.encodeToString(GameState.serializer(), g),
        )
        dao.updateGame(r)
        // Refresh the parent match's performance totals unless its status is 0.
        val m = dao.match(e.matchId)
        if (m != null && m.status != 0) {
            // This read includes the summary written by updateGame above, so the update must
            // happen first or the totals would miss this game.
            val all = dao.games(m.id).map { appJson.decodeFromString(GameSummary.serializer(), it.summary) }
            // Each fold starts from empty totals, so a match with no games gets zero totals.
            // performance[0] feeds humanPerformance and performance[1] feeds cpuPerformance.
            dao.upsertMatch(m.copy(
                humanPerformance = appJson.encodeToString(PerformanceTotals.serializer(),
                    all.fold(PerformanceTotals()) { acc, s -> acc + s.performance[0] }),
                cpuPerformance = appJson.encodeToString(PerformanceTotals.serializer(),
                    all.fold(PerformanceTotals()) { acc, s -> acc + s.performance[1] })))
        }
        return r
    }

    suspend fun saveReanalyzedBlunder(b: BlunderEntity, d: DecisionRecord): BlunderEntity {
        // The entity is returned so callers hold the scaled error rather than the raw one.
        val u = b.copy(
            record = appJson.encodeToString(DecisionRecord.serializer(), d),
            // Missing errors count as zero; the error is scaled by the match length.
            error = (d.error ?: 0f) * XgRules.errorFactor(b.matchLength),
        )
        dao.updateBlunder(u)
        return u
    }

    // ──────────────────────────── Delete ────────────────────────────
    suspend fun deleteMatch(id: Long) { dao.deleteMatchWithGames(id) }

    suspend fun clearMatchHistory() {
        dao.allMatches().filter { it.status != 0 }.forEach { dao.deleteMatchWithGames(it.id) }
        dao.deleteFinishedMatches()
    }

    suspend fun clearGameRecords(olderThanDays: Int?) {
        // For 30 days the cutoff is now minus 2,592,000,000 ms, and the Long multiply avoids Int
        // overflow. A null argument passes Long.MAX_VALUE instead.
        val cutoff = olderThanDays?.let { System.currentTimeMillis() - it * 86_400_000L }
            ?: Long.MAX_VALUE
        dao.clearRecords(cutoff)
    }

    suspend fun clearStatistics() { dao.excludeFinishedFromStats(); recomputeRatings() }

    // ──────────────────────────── Toggles ────────────────────────────
    suspend fun setFavourite(id: Long, favourite: Boolean) { dao.setFavourite(id, favourite) }
    /**
     * Ratings are recomputed after each toggle because inclusion changes which matches feed them.
     */
    suspend fun setInStats(id: Long, inStats: Boolean) { dao.setInStats(id, inStats); recomputeRatings() }

    // Keeps the stored match ratings and saved decision records in step with the match history,
    // working only through the injected MatchDao. Ratings are rebuilt by replaying every finished
    // match in order. Saved records are stored as JSON strings in appJson form, so each one is
    // decoded, changed and encoded again. Marking, unmarking and saving a decision all find it by
    // match id, game number and decision index, and a move that is unmarked is classified again.
    /**
     * Replays all finished matches from a 1500 rating with zero experience. Each counted match
     * adds its length to the experience passed to the next Elo.update.
     */
    suspend fun recomputeRatings() {
        var rating = Elo.START
        var experience = 0
        for (m in dao.finishedMatchesChronological()) {
            // Matches left out of stats or with no winner lose any stored ratings and do not move
            // the running rating.
            if (!m.inStats || m.winner == null) {
                if (m.eloBefore != null || m.eloAfter != null) dao.setRating(m.id, null, null)
                continue
            }
            val opp = Opponent.rating(m.cpuLevel)
            val after = Elo.update(rating, experience, opp, m.length, m.winner == 0)
            // Writes only when the stored before or after value differs, so running this again on
            // unchanged history writes nothing.
            if (m.eloBefore != rating || m.eloAfter != after) dao.setRating(m.id, rating, after)
            rating = after
            experience += m.length
        }
    }

    suspend fun clearBlunders() {
        dao.deleteAllBlunders()
    }

    /** Marks the analyses of every saved record obsolete in place; returns how many records changed. */
    suspend fun markBlundersObsolete(): Int {
        var n = 0
        // Records that fail to decode are skipped silently rather than aborting the whole pass.
        for (b in dao.blunders(false) + dao.blunders(true)) {
            val rec = runCatching { appJson.decodeFromString(DecisionRecord.serializer(), b.record) }
                .getOrNull() ?: continue
            val marked = rec.copy(
                checker = rec.checker?.markedObsolete(),
                cubeEval = rec.cubeEval?.markedObsolete(),
            )
            // Records whose analyses come back equal are neither rewritten nor counted.
            if (marked != rec) {
                dao.updateBlunder(b.copy(record = appJson.encodeToString(
                    DecisionRecord.serializer(), marked)))
                n++
            }
        }
        return n
    }

    /**
     * Marks a decision by its in-game position: a new entry, or switches an existing
     * entry for the same move to marked (error-based, never a blunder threshold).
     */
    suspend fun saveMarked(m: MatchState, index: Int) {
        val d = m.game.decisions.getOrNull(index) ?: return
        val rec = d.turned() ?: return
        // Scales the raw error by the factor for the match length, and a missing error counts as
        // zero. For example, an error of 0.05 with a factor of 1000 gives 50.
        val errorMp = (rec.error ?: 0f) * XgRules.errorFactor(m.rules.length)
        val json = appJson.encodeToString(DecisionRecord.serializer(), rec)
        val id = dao.insertBlunder(BlunderEntity(
            matchId = m.id, gameNumber = m.gameNumber,
            decisionIndex = index, playedAt = System.currentTimeMillis(),
            matchLength = m.rules.length, cpuLevel = m.opponentKey,
            error = errorMp, record = json, marked = true,
        ))
        // A non-positive id means a row for this move already exists. That row is then updated to
        // marked with the new error and record.
        if (id <= 0L) { // already existed for this move: switch keeps record + mark
            val existing = dao.blunderAt(m.id, m.gameNumber, index) ?: return
            dao.setMarkedBlunder(existing.id, errorMp, json)
        }
    }

    /** Unmark: drop a marked entry, then classify the move fresh. */
    suspend fun unmarkDecision(m: MatchState, index: Int, minError: Float) {
        val existing = dao.blunderAt(m.id, m.gameNumber, index)
        if (existing != null && existing.marked) dao.deleteBlunder(existing.id)
        // The decision is reclassified with an ERROR severity floor plus the caller's minError,
        // whether or not a marked entry was removed.
        saveIfBlunder(m, index, Severity.ERROR, minError)
    }

    /** Looks up the decision at [index] of the current game and passes it on with the match's details. */
    suspend fun saveIfBlunder(
        m: MatchState, index: Int,
        min: Severity = Severity.BLUNDER, minError: Float = 0f,
    ) {
        // An index outside the game's decisions does nothing.
        val d = m.game.decisions.getOrNull(index) ?: return
        saveIfBlunder(d, m.id, m.gameNumber, index, m.rules.length, m.opponentKey,
            min, minError = minError)
    }

    // Saves backgammon decision records as blunder rows when they qualify, and updates a marked row
    // at the same position in place. It can report each saved row, with its turned record, to an
    // optional suspend callback; while that callback is null, rows are still written but nothing is
    // reported. Deletion goes through either the sync DAO or the match DAO.
    /** Save `d` as a blunder when it belongs to the requested side and is severe enough.
     *  A marked blunder already stored at the same position is updated in place instead;
     *  it is reported to [onNewBlunder] only when [fileMarked] says so. A new blunder is
     *  stored when it passes `Blunders.isBlunder` and its match-scaled error is not below
     *  `minError`, and it is reported once it has a valid id. */
    suspend fun saveIfBlunder(
        d: DecisionRecord,
        matchId: Long,
        gameNumber: Int,
        index: Int,
        matchLength: Int,
        opponentKey: String,
        min: Severity,
        opponent: Boolean = false,
        minError: Float = 0f,
    ) {
        // With opponent false only player 0's decisions pass; with opponent true only decisions of
        // other players pass.
        if (opponent == (d.player == 0)) return
        // The turned record is the one stored and reported, never `d` itself.
        val rec = d.turned()
        val existing = dao.blunderAt(matchId, gameNumber, index)
        if (existing != null && existing.marked) {
            // A marked row whose new record has no error is left as it was.
            val error = rec.error ?: return
            val stored = error * XgRules.errorFactor(matchLength)
            val storedJson = appJson.encodeToString(DecisionRecord.serializer(), rec)
            dao.setMarkedBlunder(existing.id, stored, storedJson)
            if (fileMarked?.invoke() == true) {
                onNewBlunder?.invoke(
                    SavedBlunder(
                        existing.copy(error = stored, record = storedJson),
                        rec
                    )
                )
            }
            return
        }
        val error = rec.error ?: return
        val effectiveError = error * XgRules.errorFactor(matchLength)
        if (!Blunders.isBlunder(rec, effectiveError, min)) return

        // With the default of 0, this rejects only negative scaled errors.
        if (effectiveError < minError) return

        val entity = BlunderEntity(
            matchId = matchId,
            gameNumber = gameNumber,
            decisionIndex = index,
            playedAt = System.currentTimeMillis(),
            matchLength = matchLength,
            cpuLevel = opponentKey,
            error = effectiveError,
            record = appJson.encodeToString(DecisionRecord.serializer(), rec),
            opponent = opponent,
        )
        val id = dao.insertBlunder(entity)
        // A non-positive id counts as no insert, so nothing is reported.
        if (id <= 0) return

        onNewBlunder?.invoke(SavedBlunder(entity.copy(id = id), rec))
    }

    /** Drop each of the given blunders through the sync DAO. */
    suspend fun trimBlunders(ids: Collection<Long>) {
        ids.forEach { db.sync().dropBlunder(it) }
    }

    /** Delete blunders by id in chunks of 500. */
    suspend fun removeBlunders(ids: Collection<Long>) {
        // For example, 1200 ids make three calls of 500, 500 and 200, and an empty collection
        // makes none.
        ids.chunked(500).forEach { dao.deleteBlunders(it) }
    }

    // Persists an imported match through the dao. The match row is inserted first so that its
    // generated id can key every game row. Each game is stored as JSON, with analysis copies and
    // blunder rows when analysis is kept. The per-game summaries are then read back and folded into
    // match-level totals.
    /**
     * Stores an imported match and its games. With [withAnalysis] the analyzed records are kept,
     * one blunder row is saved per qualifying error (the user's only, or both sides with
     * [blundersBoth]) and the match's performance totals are rolled up. The library limit is
     * enforced afterwards. Returns the keys of the saved games.
     */
    suspend fun importMatch(
        im: MatImport.ImportedMatch, blundersBoth: Boolean, withAnalysis: Boolean,
        minError: Float,
    ): List<GameKey> {
        // A single timestamp serves as the start, the end and every game's date, so all rows from
        // one import share the same time.
        val now = System.currentTimeMillis()
        // Index 0 of names, score and performance is the user's side, and index 1 is the
        // opponent's.
        val opp = Opponent.imported(im.names[1])
        val matchId = dao.insertMatch(MatchEntity(
            length = im.rules.length, cpuLevel = opp, useCube = im.rules.useCube,
            jacoby = im.rules.jacoby, crawford = im.rules.crawford,
            humanScore = im.score[0], cpuScore = im.score[1],
            // 2 when an unfinished non-money match has no winner, 1 otherwise
            status = if (!im.rules.isMoney && im.winner == null) 2 else 1,
            winner = im.winner, games = im.games.size,
            startedAt = now, finishedAt = now, imported = true, blundersBoth = blundersBoth,
            // Imported matches stay out of statistics and rating until their menu counts them.
            inStats = false,
        ))
        val keys = ArrayList<GameKey>()
        for (pg in im.games) {
            // Every imported game must carry a result. If one has none, IllegalArgumentException
            // is thrown and the rest of the loop does not run.
            val r = requireNotNull(pg.state.result)
            val summary = appJson.encodeToString(
                Summaries.of(pg.state, im.rules.length),
            )
            // With analysis, this same string also becomes originalRecord, so the stored record and
            // the original record are identical.
            val record = appJson.encodeToString(pg.state)
            dao.insertGame(GameEntity(
                matchId = matchId, number = pg.number, finishedAt = now,
                winner = r.winner, winType = r.type.name, points = r.points,
                summary = summary, record = record,
                scoreBeforeHuman = pg.score[0], scoreBeforeCpu = pg.score[1],
                originalRecord = if (withAnalysis) record else null,
                originalSummary = if (withAnalysis) summary else null,
            ))
            if (withAnalysis) {
                pg.state.decisions.forEachIndexed { i, d ->
                    if (d.pending || d.error == null) return@forEachIndexed
                    // Player 0 is the user. For example, with blundersBoth false, a player-1
                    // decision that has an error never reaches saveIfBlunder.
                    if (d.player != 0 && !blundersBoth) return@forEachIndexed
                    // The boolean marks an opponent decision, and minError is passed along
                    // unchanged.
                    saveIfBlunder(
                        d, matchId, pg.number,
                        i, im.rules.length,
                        opp, Severity.ERROR,
                        d.player != 0, minError,
                    )
                }
            }
            // Keys keep the order of im.games.
            keys.add(GameKey(matchId, pg.number))
        }
        // Roll the stored game summaries up into the match's performance totals.
        if (withAnalysis) {
            // Summaries are decoded from the stored rows rather than reused from the loop.
            val gs = dao.games(matchId).map { appJson.decodeFromString<GameSummary>(it.summary) }
            // If the match row is missing, no totals are written. Each side folds from an empty
            // PerformanceTotals, so games with performance a and b give a + b.
            dao.match(matchId)?.let { m ->
                dao.upsertMatch(m.copy(
                    humanPerformance = appJson.encodeToString(gs.fold(PerformanceTotals()) { acc, s -> acc + s.performance[0] }),
                    cpuPerformance = appJson.encodeToString(gs.fold(PerformanceTotals()) { acc, s -> acc + s.performance[1] })))
            }
        }
        // The limit is applied whether or not analysis was kept.
        enforceLibraryLimit(); return keys
    }

    // Repository reads and writes match data through a MatchDao. Game states and decision records
    // are stored as JSON and decoded with appJson, and any row that fails to decode is dropped
    // rather than raised as an error. Reanalysis checks and restoring depend on the original record
    // stored on a game entry. Blunder lists are decoded, filtered by labels, optionally cut down to
    // entries not yet in the library, then sorted. Study positions merge a match's game decisions
    // with its unmarked saved blunders.
    /** Ursprünglich gespeicherter Spielstand von [e], oder null, wenn keiner vorliegt oder er nicht lesbar ist. */
    private fun original(e: GameEntity): GameState? {
        val raw = e.originalRecord ?: return null
        // Any decode failure, not just malformed JSON, becomes null, so callers cannot tell an
        // unreadable original from a missing one.
        return try { appJson.decodeFromString(GameState.serializer(), raw) } catch (_: Throwable) { null }
    }

    /** True, wenn die Partie seit dem Import neu ausgewertet wurde (ein Original liegt bereit). */
    fun reanalyzedSinceImport(e: GameEntity, g: GameState): Boolean =
        original(e)?.let { XgImport.reanalyzed(it, g) } == true

    /** Stellt den Spielstand vor der Analyse wieder her und speichert ihn; Rückgabe: (Eintrag, Spielstand) oder null ohne Original. */
    suspend fun restoreOriginal(e: GameEntity, g: GameState, matchLength: Int): Pair<GameEntity, GameState>? {
        val orig = original(e) ?: return null
        val game = XgImport.restored(orig, g)
        // The returned entity is whatever saveReanalyzedGame produces for the restored state, not
        // the entity passed in.
        return saveReanalyzedGame(e, game, matchLength) to game
    }

    /** Restores every game of the match that was re-analysed since import; returns the restored
     *  games, the others are left as they are. */
    suspend fun restoreOriginals(matchId: Long, match: MatchEntity): List<Pair<GameEntity, GameState>> =
        games(matchId).filter { (e, g) -> reanalyzedSinceImport(e, g) }
            .mapNotNull { (e, g) -> restoreOriginal(e, g, match.length) }

    /** Gespeicherte Blunder [sort]iert, optional auf Label-Familien [filter] und Gemerkte beschränkt. */
    suspend fun blunders(
        sort: BlunderSort,
        filter: Set<String> = emptySet(),
        marked: Boolean = false,
    ): List<SavedBlunder> {
        // A bad record skips only its own row, and an empty label filter keeps every row.
        val rows = dao.blunders(marked).mapNotNull { e ->
            try {
                SavedBlunder(e, appJson.decodeFromString(DecisionRecord.serializer(), e.record))
            } catch (_: Throwable) { null }
        }.filter { filter.isEmpty() || Labels.matches(it.labels, filter) }
        // Bei Gemerkten nur die, die noch nicht in der Bibliothek liegen.
        val pool = if (marked) notInLibrary(rows) else rows
        return when (sort) {
            // NEWEST keeps the order the DAO returned the rows in.
            BlunderSort.NEWEST -> pool
            BlunderSort.BIGGEST -> pool.sortedByDescending { it.entity.error }
        }
    }

    suspend fun removeBlunder(id: Long) {
        dao.deleteBlunder(id)
    }

    /** Files the saved errors carrying [label] (a label of the [group] badges, such as the mistake
     *  severity) into My positions, in the folder linked to that label, created when missing.
     *  Returns how many positions were added. */
    suspend fun labelTask(group: String, label: String): Int {
        val positions = PositionsRepository(db)
        val folder = positions.linkedFolder(setOf(label), create = true) ?: return 0
        return positions.addBlunders(blunders(BlunderSort.NEWEST, setOf(label)), folder) { isJacobyMatch(it ?: 0) }
    }

    /** Stellen des Matches [matchId], deren Fehler den [min]-Schwellwert erreicht, aus den Entscheidungen
     *  der Spiele; dazu die Stellen der nicht gemerkten gespeicherten Blunder, ohne Duplikate.
     *  Leer, wenn das Match fehlt. */
    suspend fun errorPositions(matchId: Long, min: Severity): List<StudyPosition> {
        val m = dao.match(matchId) ?: return emptyList()
        // Each decision's scoredError is scaled by this match-length factor before its severity is
        // graded, and a missing error counts as 0.
        val f = XgRules.errorFactor(m.length)
        val fromGames = games(matchId).flatMap { (_, g) ->
            g.decisions.filter { d -> XgRules.severity((d.scoredError ?: 0f) * f).atLeast(min) }
                .mapNotNull { StudyPosition.of(it, m.length, m.jacoby) }
        }
        // Each blunder uses its own stored matchLength but takes the Jacoby setting from the
        // match.
        val fromBlunders = dao.blundersOfMatch(matchId).filter { !it.marked }.mapNotNull { e ->
            val rec = try { appJson.decodeFromString(DecisionRecord.serializer(), e.record) } catch (_: Throwable) { null }
            rec?.let { StudyPosition.of(it, e.matchLength, m.jacoby) }
        }
        // Positions count as duplicates when both xgid and doubled match, and distinctBy keeps the
        // first, so game positions win over blunder positions.
        return (fromGames + fromBlunders).distinctBy { it.xgid to it.doubled }
    }

    /** Entfernt die gespeicherten Blunder eines Matches und gibt die Anzahl zurück. */
    suspend fun removeBlundersOf(matchId: Long): Int = dao.deleteBlundersOfMatch(matchId)

    suspend fun blunderCount(): Int = dao.blunderCount(false)

    // Counts marked blunders whose positions are not yet in the position library, and re-inserts
    // blunder rows. markedCount decodes stored records and passes them to notInLibrary for
    // filtering.
    /** Number of marked blunders whose position is not yet in the library. */
    suspend fun markedCount(): Int {
        val marked = dao.blunders(true).mapNotNull { e ->
            runCatching { SavedBlunder(e, appJson.decodeFromString<DecisionRecord>(e.record)) }.getOrNull()
        }
        return notInLibrary(marked).size
    }

    /** Drop marked blunders whose position is already in the library. */
    private suspend fun notInLibrary(marked: List<SavedBlunder>): List<SavedBlunder> {
        if (marked.isEmpty()) return marked
        // A position saved doubled and undoubled gives two distinct keys.
        val keys = db.positions().all().mapTo(HashSet()) { it.xgid to it.doubled }
        val cache = HashMap<Long, Boolean>()
        return marked.filter { b ->
            val j = cache.getOrPut(b.entity.matchId) { dao.match(b.entity.matchId)?.jacoby ?: false }
            val p = StudyPosition.of(b.decision, b.entity.matchLength, j)
            // Blunders yielding no study position are kept and counted.
            p == null || (p.xgid to p.doubled) !in keys
        }
    }

    suspend fun restoreBlunder(e: BlunderEntity) {
        dao.insertBlunder(e)
    }

    /** Returns whether a match participates in statistics under the active filter. */
    private fun statsIncluded(filter: StatsFilter, m: MatchEntity): Boolean {
        if (!m.inStats) return false
        // A length of 0 marks a money session: MATCHES drops those, MONEY keeps only those, and
        // any other filter type keeps both.
        if (filter.type == MatchTypeFilter.MATCHES && m.length == 0) return false
        if (filter.type == MatchTypeFilter.MONEY && m.length != 0) return false
        return true
    }

    /**
     * Computes aggregate player statistics for the requested filter.
     *
     * Game counts, money results, performance and dice totals come from the per-game summaries.
     * Match counts and PR points come from the finished match rows, and the Elo history from
     * the rated matches.
     * @param filter Period and match-type selection.
     * @return Aggregate statistics.
     */
    suspend fun stats(filter: StatsFilter): StatsReport {
        // Turns the period into a millisecond cutoff, for example 7 days gives now minus
        // 604,800,000 ms; a null day count means no cutoff.
        val since = filter.period.days?.let { System.currentTimeMillis() - it * 24L * 3600L * 1000L }
        // Indexed by id so each game summary can find its match; summaries whose match row is
        // absent are skipped.
        val matches = dao.allMatches().associateBy { it.id }

        var gamesPlayed = 0; var gamesWon = 0
        var gammonsWon = 0; var gammonsLost = 0; var bgWon = 0; var bgLost = 0
        var moneyGames = 0; var moneyWon = 0; var moneyLost = 0
        var human = PerformanceTotals(); var cpu = PerformanceTotals()
        var humanDice = DiceTotals(); var cpuDice = DiceTotals()

        for (g in dao.allGameSummaries()) {
            val m = matches[g.matchId] ?: continue
            if (!statsIncluded(filter, m)) continue
            if (since != null && g.finishedAt < since) continue
            // A summary whose JSON fails to decode is skipped and not counted in gamesPlayed.
            val s = runCatching { appJson.decodeFromString<GameSummary>(g.summary) }.getOrNull() ?: continue
            // Player index 0 is the human throughout: winner 0 counts as a win, and performance[0]
            // and dice[0] feed the human totals.
            gamesPlayed++
            if (s.result.winner == 0) gamesWon++
            when (s.result.type) {
                WinType.GAMMON -> if (s.result.winner == 0) gammonsWon++ else gammonsLost++
                WinType.BACKGAMMON -> if (s.result.winner == 0) bgWon++ else bgLost++
                WinType.SINGLE -> {}
            }
            if (m.length == 0) {
                moneyGames++
                if (s.result.winner == 0) moneyWon += s.result.points else moneyLost += s.result.points
            }
            // Each summary must carry at least two performance and dice entries, or indexing
            // throws and the whole call fails.
            human += s.performance[0]; cpu += s.performance[1]
            humanDice += s.dice[0]; cpuDice += s.dice[1]
        }

        // Completed matches counted under the filter, ordered by finish time.
        val finishedCounted = matches.values
            .filter { it.status == 1 && statsIncluded(filter, it) }
            .filter { since == null || (it.finishedAt ?: 0L) >= since }
            .sortedBy { it.finishedAt ?: 0L }
        // Money sessions stay in finishedCounted but are excluded from both match counts here.
        val matchesCounted = finishedCounted.count { it.length > 0 }
        val matchesWon = finishedCounted.count { it.length > 0 && it.winner == 0 }
        // Money sessions can still add PR points, tagged with length 0. A point exists only when
        // the stored performance decodes and has a pr, and it uses the start time when finishedAt
        // is null.
        val prHistory = finishedCounted.mapNotNull { m ->
            val p = m.humanPerformance?.let { runCatching { appJson.decodeFromString<PerformanceTotals>(it) }.getOrNull() }
            val pr = p?.pr
            if (p != null && pr != null) {
                PrPoint((m.finishedAt ?: m.startedAt), pr, p.checkerPr, p.cubePr, m.length)
            } else {
                null
            }
        }

        // Elo history from rated matches that carry a rating after the match.
        val rated = dao.ratedMatchesChronological().filter { it.eloAfter != null }
        // The non-null assertion holds because the filter above drops rows with no eloAfter.
        val eloHistory = rated.map { ((it.finishedAt ?: it.startedAt) to it.eloAfter!!) }
        // Takes the last entry in the dao's order, or 1500.0 when there are no rated matches.
        val eloCurrent = eloHistory.lastOrNull()?.second ?: Elo.START
        // Sums match lengths, not the number of rated matches.
        val eloRatedMatches = rated.sumOf { it.length }

        return StatsReport(
            matchesCounted, matchesWon,
            gamesPlayed, gamesWon, gammonsWon, gammonsLost, bgWon, bgLost,
            moneyGames, moneyWon, moneyLost, human, cpu, humanDice, cpuDice,
            eloCurrent, eloHistory, eloRatedMatches, prHistory,
        )
    }
}
