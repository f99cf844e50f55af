/*
 * Persists an imported match through the dao. The match row is inserted first so that its
 * generated id can key every game row. Each game is stored as JSON, with analysis copies and
 * blunder rows when analysis is kept. The per-game summaries are then read back and folded into
 * match-level totals.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.GameSummary
import com.pellevan.backgammonplyground.core.MatImport
import com.pellevan.backgammonplyground.core.Opponent
import com.pellevan.backgammonplyground.core.PerformanceTotals
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.core.Summaries
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Holds no state besides the dao, so every method works directly on stored rows.
 */
class Repository(
    private val dao: MatchDao,
) {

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
            format = im.rules.length, opponent = opp, useCube = im.rules.useCube,
            jacoby = im.rules.jacoby, crawford = im.rules.crawford,
            userScore = im.score[0], aiScore = im.score[1], finished = false,
            // 2 when an unfinished non-money match has no winner, 1 otherwise
            endReason = if (!im.rules.isMoney && im.winner == null) 2 else 1,
            winner = im.winner, gamesPlayed = im.games.size,
            startedAt = now, endedAt = now, imported = true, studyBoth = blundersBoth,
        ))
        val keys = ArrayList<GameKey>()
        for (pg in im.games) {
            // Every imported game must carry a result. If one has none, IllegalArgumentException
            // is thrown and the rest of the loop does not run.
            val r = requireNotNull(pg.state.result)
            val summary = appJson.encodeToString(
                Summaries.of(pg.state, im.rules.length),
            )
            // With analysis, this same string also becomes analyzedJson, so the stored record and
            // the analyzed record are identical.
            val record = appJson.encodeToString(pg.state)
            dao.insertGame(GameEntity(
                matchId = matchId, gameNumber = pg.number, date = now,
                winner = r.winner, resultType = r.type.name, points = r.points,
                summary = summary, gameJson = record,
                userPointsAtStart = pg.score[0], aiPointsAtStart = pg.score[1],
                analyzedJson = if (withAnalysis) record else null,
                analyzedSummaryJson = if (withAnalysis) summary else null,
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
                    analyzedUser = appJson.encodeToString(gs.fold(PerformanceTotals()) { acc, s -> acc + s.performance[0] }),
                    analyzedAi = appJson.encodeToString(gs.fold(PerformanceTotals()) { acc, s -> acc + s.performance[1] })))
            }
        }
        // The limit is applied whether or not analysis was kept.
        enforceLibraryLimit(); return keys
    }

}
