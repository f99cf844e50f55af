/*
 * Room data access for matches, their games, a single current-match slot and a blunder archive,
 * all linked by match id. Games and blunders point to a match through matchId, but only
 * deleteMatchWithGames removes a match together with its games. Clearing old records is a two-step
 * transaction: games.record is emptied, then the match is flagged recordsCleared so that history
 * hides it. Booleans are stored as 0/1, so queries test them with = 0 and = 1.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import androidx.room.Upsert

@Dao
interface MatchDao {

    /**
     * Returns the new row id, which can then serve as matchId for that match's games and blunders.
     */
    @Insert
    suspend fun insertMatch(m: MatchEntity): Long

    /**
     * Inserts the row, or updates the existing row with the same primary key.
     */
    @Upsert
    suspend fun upsertMatch(m: MatchEntity)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM matches WHERE id = :id")
    suspend fun match(id: Long): MatchEntity?

    /** History list, newest first.
        Matches whose records were cleared stay out of the list. */
    @Query("SELECT * FROM matches WHERE (status != 0 OR games > 0) AND recordsCleared = 0 " +
           "ORDER BY startedAt DESC")
    /**
     * A row is dropped only when its status is 0 and it has no games. For example, status 0 with
     * games 2 still appears.
     */
    suspend fun history(): List<MatchEntity>

    /** Finished matches with a length that count in stats,
        oldest first. */
    @Query("SELECT * FROM matches WHERE status = 1 AND length > 0 " +
           "AND inStats = 1 ORDER BY finishedAt ASC")
    /**
     * Rows with length 0 are left out even when status is 1.
     */
    suspend fun ratedMatchesChronological(): List<MatchEntity>

    /** Finished matches with a length, oldest first (includes ones
        excluded from stats). */
    @Query("SELECT * FROM matches WHERE status = 1 AND length > 0 " +
           "ORDER BY finishedAt ASC")
    suspend fun finishedMatchesChronological(): List<MatchEntity>

    /**
     * Room writes true as 1, which is the value the inStats = 1 filter above matches.
     */
    @Query("UPDATE matches SET inStats = :inStats WHERE id = :id")
    suspend fun setInStats(id: Long, inStats: Boolean)

    @Query("UPDATE matches SET favourite = :favourite WHERE id = :id")
    suspend fun setFavourite(id: Long, favourite: Boolean)

    /** Excludes every match with a non-zero status from stats. */
    @Query("UPDATE matches SET inStats = 0 WHERE status != 0")
    suspend fun excludeFinishedFromStats()

    @Query("UPDATE matches SET eloBefore = :before, eloAfter = :after " +
           "WHERE id = :id")
    /**
     * Passing null for before or after stores NULL in that column.
     */
    suspend fun setRating(id: Long, before: Double?, after: Double?)

    /** Empties the record of games in matches with a non-zero status
        started before [before]. */
    @Query("UPDATE games SET record = '' WHERE matchId IN (" +
           "SELECT id FROM matches WHERE status != 0 " +
           "AND startedAt < :before)")
    /**
     * Uses the strict comparison startedAt < before, so a match started exactly at before keeps
     * its records.
     */
    suspend fun clearRecordsBefore(before: Long)

    @Query("UPDATE matches SET recordsCleared = 1 " +
           "WHERE status != 0 AND startedAt < :before")
    suspend fun markRecordsClearedBefore(before: Long)

    /** Both steps in one transaction, so the flag and the emptied
        records stay consistent. */
    @Transaction
    suspend fun clearRecords(before: Long) {
        clearRecordsBefore(before)
        markRecordsClearedBefore(before)
    }

    @Query("SELECT * FROM matches")
    suspend fun allMatches(): List<MatchEntity>

    @Insert
    suspend fun insertGame(g: GameEntity): Long

    @Update
    suspend fun updateGame(g: GameEntity)

    @Update
    suspend fun updateBlunder(b: BlunderEntity)

    /**
     * Sorted by game number in ascending order.
     */
    @Query("SELECT * FROM games WHERE matchId = :matchId ORDER BY number")
    suspend fun games(matchId: Long): List<GameEntity>

    @Query("SELECT * FROM games WHERE matchId = :matchId AND number = :number")
    suspend fun game(matchId: Long, number: Int): GameEntity?

    /** Only the (match, game) coordinates of games whose record has a
        pending entry, in finish order. */
    @Query("SELECT matchId, number FROM games " +
           "WHERE record LIKE '%\"pending\":true%' ORDER BY finishedAt")
    /**
     * A plain text match on the record: a record whose text differs from "pending":true in any
     * way, even by an added space, is not found.
     */
    suspend fun gamesWithPending(): List<GameKey>

    /** All games with the record replaced by an empty string. */
    @Query("SELECT id, matchId, number, finishedAt, winner, winType, points, " +
           "summary, '' AS record, scoreBeforeHuman, scoreBeforeCpu FROM games")
    /**
     * Record comes back empty without being read. Passing one of these entities to updateGame
     * would write that empty record over the stored one.
     */
    suspend fun allGameSummaries(): List<GameEntity>

    /**
     * Returns null when slot 0 has no row.
     */
    @Query("SELECT * FROM current_match WHERE slot = 0")
    suspend fun current(): CurrentMatchEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveCurrent(c: CurrentMatchEntity)

    /**
     * Deletes every row in the table, not only slot 0.
     */
    @Query("DELETE FROM current_match")
    suspend fun clearCurrent()

    @Query("DELETE FROM games")
    suspend fun deleteAllGames()

    /**
     * Removes match rows only; their games and blunders stay in their tables.
     */
    @Query("DELETE FROM matches WHERE status != 0")
    suspend fun deleteFinishedMatches()

    @Query("DELETE FROM matches WHERE id = :id")
    suspend fun deleteMatch(id: Long)

    @Query("DELETE FROM games WHERE matchId = :id")
    suspend fun deleteGamesOf(id: Long)

    /** Games first, then the match, in one transaction. */
    @Transaction
    suspend fun deleteMatchWithGames(id: Long) {
        // Blunders of this match are left in place; deleteBlundersOfMatch removes them separately.
        deleteGamesOf(id)
        deleteMatch(id)
    }

    // --- blunder archive ---

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertBlunder(b: BlunderEntity): Long

    /** @param marked false = unmarked rows, true = marked archive */
    @Query("SELECT * FROM blunders WHERE marked = :marked " +
           "ORDER BY playedAt DESC, matchId DESC, gameNumber DESC, " +
           "decisionIndex DESC")
    /**
     * Rows with the same playedAt are ordered by matchId, then gameNumber, then decisionIndex, all
     * descending.
     */
    suspend fun blunders(marked: Boolean = false): List<BlunderEntity>

    @Query("SELECT * FROM blunders WHERE matchId = :matchId " +
           "AND gameNumber = :gameNumber AND decisionIndex = :index")
    suspend fun blunderAt(matchId: Long, gameNumber: Int, index: Int): BlunderEntity?

    /** Marks a row and stores its new error and record. */
    @Query("UPDATE blunders SET marked = 1, error = :error, " +
           "record = :record WHERE id = :id")
    /**
     * Afterwards the row appears in blunders(true) and no longer in blunders(false).
     */
    suspend fun setMarkedBlunder(id: Long, error: Float, record: String)

    /**
     * With the default false, only unmarked rows are counted.
     */
    @Query("SELECT COUNT(*) FROM blunders WHERE marked = :marked")
    suspend fun blunderCount(marked: Boolean = false): Int

    /**
     * Deletes the row whether it is marked or not, unlike deleteAllBlunders.
     */
    @Query("DELETE FROM blunders WHERE id = :id")
    suspend fun deleteBlunder(id: Long)

    /** Drops only unmarked rows; marked ones survive. */
    @Query("DELETE FROM blunders WHERE marked = 0")
    suspend fun deleteAllBlunders()

    /** Deletes all blunders with the given ids in one statement. */
    @Query("DELETE FROM blunders WHERE id IN (:ids)")
    suspend fun deleteBlunders(ids: List<Long>)

    /**
     * Returns both marked and unmarked rows.
     */
    @Query("SELECT * FROM blunders WHERE matchId = :matchId")
    suspend fun blundersOfMatch(matchId: Long): List<BlunderEntity>

    /**
     * Returns the number of rows deleted, marked ones included.
     */
    @Query("DELETE FROM blunders WHERE matchId = :matchId")
    suspend fun deleteBlundersOfMatch(matchId: Long): Int

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM blunders WHERE id = :id")
    suspend fun blunder(id: Long): BlunderEntity?
}
