/*
 * Persists backgammon matches, their games, saved blunder decisions and a single current-match
 * snapshot in SQLite through Room, implementing the MatchDao contract. The constructor builds one
 * insert, update or upsert adapter per entity, and each one pairs an SQL string with a bind method
 * whose placeholder order must follow the SQL column list. Write methods run inside
 * performSuspending with a writable connection and a transaction, and read methods ask for a
 * read-only connection without one. Every read prepares a statement, finds column positions, steps
 * through the rows into entity objects, and closes the statement in a finally block. Two methods
 * wrap the interface's default bodies in a single transaction.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements MatchDao on top of the Room database handed to the constructor. All state is in the
 * final adapter fields set in init, and nothing changes after construction, so one instance can
 * serve every suspend call. Each call gets its connection from performSuspending or
 * performInTransactionSuspending and never keeps it.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class MatchDao_Impl(
  __db: RoomDatabase,
) : MatchDao {
  /**
   * Database used by every method to get a connection. It is also the target of both transaction
   * wrappers, so calls made by the default interface bodies share the transaction those wrappers
   * open.
   */
  private val __db: RoomDatabase

  /**
   * Inserts matches with INSERT OR ABORT, so a clash on a unique key throws instead of overwriting
   * a stored match. upsertMatch uses its own adapter when an existing row must be overwritten.
   */
  private val __insertAdapterOfMatchEntity: EntityInsertAdapter<MatchEntity>

  /**
   * Inserts games with INSERT OR ABORT, as @Insert declares, so a game whose key already exists
   * fails rather than replacing the stored row.
   */
  private val __insertAdapterOfGameEntity: EntityInsertAdapter<GameEntity>

  /**
   * Writes the current-match snapshot row with INSERT OR REPLACE, so a row whose key clashes with
   * the new one is replaced by it.
   */
  private val __insertAdapterOfCurrentMatchEntity: EntityInsertAdapter<CurrentMatchEntity>

  /**
   * Inserts blunder rows with INSERT OR IGNORE, as the DAO declares: a row for a decision that is
   * already stored is skipped and the insert reports -1.
   */
  private val __insertAdapterOfBlunderEntity: EntityInsertAdapter<BlunderEntity>

  /**
   * Rewrites every column of the game row whose id equals entity.id and leaves all other rows
   * alone.
   */
  private val __updateAdapterOfGameEntity: EntityDeleteOrUpdateAdapter<GameEntity>

  /**
   * Rewrites every column of the blunder row whose id equals entity.id.
   */
  private val __updateAdapterOfBlunderEntity: EntityDeleteOrUpdateAdapter<BlunderEntity>

  /**
   * Pairs a plain insert with a full-row update, so upsertMatch can create or overwrite a match
   * through one call.
   */
  private val __upsertAdapterOfMatchEntity: EntityUpsertAdapter<MatchEntity>
  /**
   * Each adapter is built here once, and its SQL text and bind order are fixed for the life of the
   * object. If a column is added to an entity, both the column list in the query and the numbered
   * binds below must change together, or values will land in the wrong columns.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfMatchEntity = object : EntityInsertAdapter<MatchEntity>() {
      // The 22 columns listed here match bind indexes 1 to 22 below, one to one. The first value
      // goes through nullif(?, 0), so an entity whose id is 0 is stored with a NULL id and SQLite
      // assigns the key. Any other id is stored as given.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `matches` (`id`,`startedAt`,`finishedAt`,`length`,`cpuLevel`,`useCube`,`jacoby`,`crawford`,`humanScore`,`cpuScore`,`winner`,`status`,`games`,`eloBefore`,`eloAfter`,`humanPerformance`,`cpuPerformance`,`inStats`,`recordsCleared`,`imported`,`blundersBoth`,`favourite`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MatchEntity) {
        // Index 1 is the id that nullif checks. For example, id 0 becomes NULL and
        // insertAndReturnId then reports the key SQLite chose, while id 42 is inserted as 42.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.startedAt)
        // Nullable columns are bound with bindNull when the value is absent, because the binders
        // take non-null primitives. On a read, isNull turns such a column back into a Kotlin null.
        val _tmpFinishedAt: Long? = entity.finishedAt
        if (_tmpFinishedAt == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpFinishedAt)
        }
        statement.bindLong(4, entity.length.toLong())
        statement.bindText(5, entity.cpuLevel)
        // SQLite has no boolean column type, so each flag is stored as 1 for true or 0 for false.
        // The read methods treat any non-zero value as true.
        val _tmp: Int = if (entity.useCube) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.jacoby) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.crawford) 1 else 0
        statement.bindLong(8, _tmp_2.toLong())
        statement.bindLong(9, entity.humanScore.toLong())
        statement.bindLong(10, entity.cpuScore.toLong())
        val _tmpWinner: Int? = entity.winner
        if (_tmpWinner == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpWinner.toLong())
        }
        statement.bindLong(12, entity.status.toLong())
        statement.bindLong(13, entity.games.toLong())
        // The two rating values are bound as doubles. A missing rating is stored as NULL and not
        // as 0.0, which keeps "not rated" distinct from a rating of zero.
        val _tmpEloBefore: Double? = entity.eloBefore
        if (_tmpEloBefore == null) {
          statement.bindNull(14)
        } else {
          statement.bindDouble(14, _tmpEloBefore)
        }
        val _tmpEloAfter: Double? = entity.eloAfter
        if (_tmpEloAfter == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, _tmpEloAfter)
        }
        val _tmpHumanPerformance: String? = entity.humanPerformance
        if (_tmpHumanPerformance == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpHumanPerformance)
        }
        val _tmpCpuPerformance: String? = entity.cpuPerformance
        if (_tmpCpuPerformance == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpCpuPerformance)
        }
        val _tmp_3: Int = if (entity.inStats) 1 else 0
        statement.bindLong(18, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.recordsCleared) 1 else 0
        statement.bindLong(19, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.imported) 1 else 0
        statement.bindLong(20, _tmp_5.toLong())
        val _tmp_6: Int = if (entity.blundersBoth) 1 else 0
        statement.bindLong(21, _tmp_6.toLong())
        val _tmp_7: Int = if (entity.favourite) 1 else 0
        statement.bindLong(22, _tmp_7.toLong())
      }
    }
    this.__insertAdapterOfGameEntity = object : EntityInsertAdapter<GameEntity>() {
      // The id placeholder is wrapped in nullif, so a game built with id 0 gets a fresh key. With
      // OR ABORT, passing the id of a stored game fails and leaves the old row in place.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `games` (`id`,`matchId`,`number`,`finishedAt`,`winner`,`winType`,`points`,`summary`,`record`,`scoreBeforeHuman`,`scoreBeforeCpu`,`originalRecord`,`originalSummary`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GameEntity) {
        // The binds follow the 13 columns in the order the query names them. matchId, number and
        // the two score-before columns are plain integers, while winType, summary and record are
        // text that must not be null.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.matchId)
        statement.bindLong(3, entity.number.toLong())
        statement.bindLong(4, entity.finishedAt)
        statement.bindLong(5, entity.winner.toLong())
        statement.bindText(6, entity.winType)
        statement.bindLong(7, entity.points.toLong())
        statement.bindText(8, entity.summary)
        statement.bindText(9, entity.record)
        statement.bindLong(10, entity.scoreBeforeHuman.toLong())
        statement.bindLong(11, entity.scoreBeforeCpu.toLong())
        // The two original* columns are the only nullable game fields. A null here is written as
        // SQL NULL, so on a later read the field comes back null rather than empty.
        val _tmpOriginalRecord: String? = entity.originalRecord
        if (_tmpOriginalRecord == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpOriginalRecord)
        }
        val _tmpOriginalSummary: String? = entity.originalSummary
        if (_tmpOriginalSummary == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpOriginalSummary)
        }
      }
    }
    this.__insertAdapterOfCurrentMatchEntity = object : EntityInsertAdapter<CurrentMatchEntity>() {
      // There is no nullif here, so slot is stored exactly as given, including 0. current() reads
      // only slot 0, so a snapshot saved with any other slot is never returned by it.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `current_match` (`slot`,`json`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CurrentMatchEntity) {
        // slot is widened from Int to Long because SQLite binds all integers as 64-bit values, and
        // json is bound as non-null text.
        statement.bindLong(1, entity.slot.toLong())
        statement.bindText(2, entity.json)
      }
    }
    this.__insertAdapterOfBlunderEntity = object : EntityInsertAdapter<BlunderEntity>() {
      // The blunder row uses the same nullif id rule as games: id 0 makes SQLite assign a new key.
      // OR IGNORE skips a row whose id or (match, game, decision) is already stored.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `blunders` (`id`,`matchId`,`gameNumber`,`decisionIndex`,`playedAt`,`matchLength`,`cpuLevel`,`error`,`record`,`opponent`,`marked`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BlunderEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.matchId)
        statement.bindLong(3, entity.gameNumber.toLong())
        statement.bindLong(4, entity.decisionIndex.toLong())
        statement.bindLong(5, entity.playedAt)
        statement.bindLong(6, entity.matchLength.toLong())
        statement.bindText(7, entity.cpuLevel)
        // error is a Float in the entity but is bound as a double. The read methods narrow it back
        // with toFloat, so a stored value round-trips to the same Float.
        statement.bindDouble(8, entity.error.toDouble())
        statement.bindText(9, entity.record)
        // opponent and marked become 1 or 0. blunders(), blunderCount() and deleteAllBlunders
        // filter on marked using exactly these two values.
        val _tmp: Int = if (entity.opponent) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmp_1: Int = if (entity.marked) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
      }
    }
    this.__updateAdapterOfGameEntity = object : EntityDeleteOrUpdateAdapter<GameEntity>() {
      // The SET list rewrites every column, including id, and the WHERE clause selects the row by
      // the same id. The row is found by entity.id and keeps that id. If no row has that id, the
      // statement changes nothing and does not throw.
      protected override fun createQuery(): String = "UPDATE OR ABORT `games` SET `id` = ?,`matchId` = ?,`number` = ?,`finishedAt` = ?,`winner` = ?,`winType` = ?,`points` = ?,`summary` = ?,`record` = ?,`scoreBeforeHuman` = ?,`scoreBeforeCpu` = ?,`originalRecord` = ?,`originalSummary` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GameEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.matchId)
        statement.bindLong(3, entity.number.toLong())
        statement.bindLong(4, entity.finishedAt)
        statement.bindLong(5, entity.winner.toLong())
        statement.bindText(6, entity.winType)
        statement.bindLong(7, entity.points.toLong())
        statement.bindText(8, entity.summary)
        statement.bindText(9, entity.record)
        statement.bindLong(10, entity.scoreBeforeHuman.toLong())
        statement.bindLong(11, entity.scoreBeforeCpu.toLong())
        val _tmpOriginalRecord: String? = entity.originalRecord
        if (_tmpOriginalRecord == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpOriginalRecord)
        }
        val _tmpOriginalSummary: String? = entity.originalSummary
        if (_tmpOriginalSummary == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpOriginalSummary)
        }
        // The fourteenth placeholder is the WHERE id. It repeats entity.id, so the row being
        // rewritten is the one the entity already names.
        statement.bindLong(14, entity.id)
      }
    }
    this.__updateAdapterOfBlunderEntity = object : EntityDeleteOrUpdateAdapter<BlunderEntity>() {
      // Works like the game update: all eleven columns are rewritten on the row whose id equals
      // entity.id. OR ABORT makes a constraint failure roll back this one statement and throw.
      protected override fun createQuery(): String = "UPDATE OR ABORT `blunders` SET `id` = ?,`matchId` = ?,`gameNumber` = ?,`decisionIndex` = ?,`playedAt` = ?,`matchLength` = ?,`cpuLevel` = ?,`error` = ?,`record` = ?,`opponent` = ?,`marked` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: BlunderEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.matchId)
        statement.bindLong(3, entity.gameNumber.toLong())
        statement.bindLong(4, entity.decisionIndex.toLong())
        statement.bindLong(5, entity.playedAt)
        statement.bindLong(6, entity.matchLength.toLong())
        statement.bindText(7, entity.cpuLevel)
        statement.bindDouble(8, entity.error.toDouble())
        statement.bindText(9, entity.record)
        val _tmp: Int = if (entity.opponent) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmp_1: Int = if (entity.marked) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        // Placeholder 12 is the WHERE id. Binds 1 to 11 follow the SET list in order.
        statement.bindLong(12, entity.id)
      }
    }
    // Room's upsert adapter first runs the insert half. When that fails on a unique-key conflict,
    // it runs the update half for the same entity. This gives create-or-overwrite behaviour
    // without the delete-and-reinsert that OR REPLACE would do.
    this.__upsertAdapterOfMatchEntity = EntityUpsertAdapter<MatchEntity>(object : EntityInsertAdapter<MatchEntity>() {
      // This is a plain INSERT with no OR clause, so a key clash raises the constraint error the
      // upsert adapter waits for. With nullif, an id of 0 always inserts a new row. A stored id,
      // say 7, makes the insert fail, and the update then rewrites row 7.
      protected override fun createQuery(): String = "INSERT INTO `matches` (`id`,`startedAt`,`finishedAt`,`length`,`cpuLevel`,`useCube`,`jacoby`,`crawford`,`humanScore`,`cpuScore`,`winner`,`status`,`games`,`eloBefore`,`eloAfter`,`humanPerformance`,`cpuPerformance`,`inStats`,`recordsCleared`,`imported`,`blundersBoth`,`favourite`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MatchEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.startedAt)
        val _tmpFinishedAt: Long? = entity.finishedAt
        if (_tmpFinishedAt == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpFinishedAt)
        }
        statement.bindLong(4, entity.length.toLong())
        statement.bindText(5, entity.cpuLevel)
        val _tmp: Int = if (entity.useCube) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.jacoby) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.crawford) 1 else 0
        statement.bindLong(8, _tmp_2.toLong())
        statement.bindLong(9, entity.humanScore.toLong())
        statement.bindLong(10, entity.cpuScore.toLong())
        val _tmpWinner: Int? = entity.winner
        if (_tmpWinner == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpWinner.toLong())
        }
        statement.bindLong(12, entity.status.toLong())
        statement.bindLong(13, entity.games.toLong())
        val _tmpEloBefore: Double? = entity.eloBefore
        if (_tmpEloBefore == null) {
          statement.bindNull(14)
        } else {
          statement.bindDouble(14, _tmpEloBefore)
        }
        val _tmpEloAfter: Double? = entity.eloAfter
        if (_tmpEloAfter == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, _tmpEloAfter)
        }
        val _tmpHumanPerformance: String? = entity.humanPerformance
        if (_tmpHumanPerformance == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpHumanPerformance)
        }
        val _tmpCpuPerformance: String? = entity.cpuPerformance
        if (_tmpCpuPerformance == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpCpuPerformance)
        }
        val _tmp_3: Int = if (entity.inStats) 1 else 0
        statement.bindLong(18, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.recordsCleared) 1 else 0
        statement.bindLong(19, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.imported) 1 else 0
        statement.bindLong(20, _tmp_5.toLong())
        val _tmp_6: Int = if (entity.blundersBoth) 1 else 0
        statement.bindLong(21, _tmp_6.toLong())
        val _tmp_7: Int = if (entity.favourite) 1 else 0
        statement.bindLong(22, _tmp_7.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<MatchEntity>() {
      // This update half is used only after the insert half has hit a conflict. Its WHERE id = ?
      // is bound at index 23 below, after the 22 SET values.
      protected override fun createQuery(): String = "UPDATE `matches` SET `id` = ?,`startedAt` = ?,`finishedAt` = ?,`length` = ?,`cpuLevel` = ?,`useCube` = ?,`jacoby` = ?,`crawford` = ?,`humanScore` = ?,`cpuScore` = ?,`winner` = ?,`status` = ?,`games` = ?,`eloBefore` = ?,`eloAfter` = ?,`humanPerformance` = ?,`cpuPerformance` = ?,`inStats` = ?,`recordsCleared` = ?,`imported` = ?,`blundersBoth` = ?,`favourite` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MatchEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.startedAt)
        val _tmpFinishedAt: Long? = entity.finishedAt
        if (_tmpFinishedAt == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpFinishedAt)
        }
        statement.bindLong(4, entity.length.toLong())
        statement.bindText(5, entity.cpuLevel)
        val _tmp: Int = if (entity.useCube) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.jacoby) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.crawford) 1 else 0
        statement.bindLong(8, _tmp_2.toLong())
        statement.bindLong(9, entity.humanScore.toLong())
        statement.bindLong(10, entity.cpuScore.toLong())
        val _tmpWinner: Int? = entity.winner
        if (_tmpWinner == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpWinner.toLong())
        }
        statement.bindLong(12, entity.status.toLong())
        statement.bindLong(13, entity.games.toLong())
        val _tmpEloBefore: Double? = entity.eloBefore
        if (_tmpEloBefore == null) {
          statement.bindNull(14)
        } else {
          statement.bindDouble(14, _tmpEloBefore)
        }
        val _tmpEloAfter: Double? = entity.eloAfter
        if (_tmpEloAfter == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, _tmpEloAfter)
        }
        val _tmpHumanPerformance: String? = entity.humanPerformance
        if (_tmpHumanPerformance == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpHumanPerformance)
        }
        val _tmpCpuPerformance: String? = entity.cpuPerformance
        if (_tmpCpuPerformance == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpCpuPerformance)
        }
        val _tmp_3: Int = if (entity.inStats) 1 else 0
        statement.bindLong(18, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.recordsCleared) 1 else 0
        statement.bindLong(19, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.imported) 1 else 0
        statement.bindLong(20, _tmp_5.toLong())
        val _tmp_6: Int = if (entity.blundersBoth) 1 else 0
        statement.bindLong(21, _tmp_6.toLong())
        val _tmp_7: Int = if (entity.favourite) 1 else 0
        statement.bindLong(22, _tmp_7.toLong())
        // The WHERE id binds entity.id again, so the row that caused the insert conflict is the
        // one overwritten.
        statement.bindLong(23, entity.id)
      }
    })
  }

  /**
   * Returns the key of the new row, which is the SQLite-assigned key when m.id is 0. If m.id names
   * an existing match, OR ABORT throws and the transaction opened by performSuspending rolls back.
   */
  public override suspend fun insertMatch(m: MatchEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMatchEntity.insertAndReturnId(_connection, m)
    _result
  }

  /**
   * Returns the key of the written row. Because of OR ABORT, calling this with the id of a stored
   * game fails instead of replacing that game.
   */
  public override suspend fun insertGame(g: GameEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfGameEntity.insertAndReturnId(_connection, g)
    _result
  }

  /**
   * Writes the snapshot inside a write transaction. No key is returned, because slot is supplied
   * by the caller and not generated.
   */
  public override suspend fun saveCurrent(c: CurrentMatchEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCurrentMatchEntity.insert(_connection, c)
  }

  /**
   * Returns the key of the inserted blunder row, so a caller that built the entity with id 0 can
   * learn its new id, or -1 when a row for the same decision was already stored.
   */
  public override suspend fun insertBlunder(b: BlunderEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfBlunderEntity.insertAndReturnId(_connection, b)
    _result
  }

  /**
   * handle runs the UPDATE for g and returns how many rows changed, but that count is discarded
   * here. An update of a missing id therefore ends silently.
   */
  public override suspend fun updateGame(g: GameEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfGameEntity.handle(_connection, g)
  }

  /**
   * Same as updateGame, for blunders. A missing id changes no rows and raises no error.
   */
  public override suspend fun updateBlunder(b: BlunderEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfBlunderEntity.handle(_connection, b)
  }

  // Runs the interface's default implementation inside a single transaction.
  public override suspend fun clearRecords(before: Long): Unit = performInTransactionSuspending(__db) {
    // Because of the wrapper, any DAO calls the default body makes use the same transaction. If
    // the body throws, none of its writes are kept.
    super@MatchDao_Impl.clearRecords(before)
  }

  // Runs the interface's default implementation inside a single transaction.
  public override suspend fun deleteMatchWithGames(id: Long): Unit = performInTransactionSuspending(__db) {
    // Whatever mix of deletes the default body performs, they are committed together or rolled
    // back together, so a failure part-way leaves the match and its games as they were.
    super@MatchDao_Impl.deleteMatchWithGames(id)
  }

  /**
   * Creates or overwrites one match in a single write transaction, as the upsert adapter fields
   * above describe. Unlike insertMatch, it never throws for an existing id.
   */
  public override suspend fun upsertMatch(m: MatchEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfMatchEntity.upsert(_connection, m)
  }

  /**
   * Looks up one match by its key. It returns null when no row has that id, and only the first row
   * is read even if several were to match.
   */
  public override suspend fun match(id: Long): MatchEntity? {
    val _sql: String = "SELECT * FROM matches WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // SELECT * does not fix the column order, so each position is found by name.
        // getColumnIndexOrThrow throws if a column is missing from the result, which catches a
        // schema that no longer fits the entity.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfLength: Int = getColumnIndexOrThrow(_stmt, "length")
        val _columnIndexOfCpuLevel: Int = getColumnIndexOrThrow(_stmt, "cpuLevel")
        val _columnIndexOfUseCube: Int = getColumnIndexOrThrow(_stmt, "useCube")
        val _columnIndexOfJacoby: Int = getColumnIndexOrThrow(_stmt, "jacoby")
        val _columnIndexOfCrawford: Int = getColumnIndexOrThrow(_stmt, "crawford")
        val _columnIndexOfHumanScore: Int = getColumnIndexOrThrow(_stmt, "humanScore")
        val _columnIndexOfCpuScore: Int = getColumnIndexOrThrow(_stmt, "cpuScore")
        val _columnIndexOfWinner: Int = getColumnIndexOrThrow(_stmt, "winner")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfGames: Int = getColumnIndexOrThrow(_stmt, "games")
        val _columnIndexOfEloBefore: Int = getColumnIndexOrThrow(_stmt, "eloBefore")
        val _columnIndexOfEloAfter: Int = getColumnIndexOrThrow(_stmt, "eloAfter")
        val _columnIndexOfHumanPerformance: Int = getColumnIndexOrThrow(_stmt, "humanPerformance")
        val _columnIndexOfCpuPerformance: Int = getColumnIndexOrThrow(_stmt, "cpuPerformance")
        val _columnIndexOfInStats: Int = getColumnIndexOrThrow(_stmt, "inStats")
        val _columnIndexOfRecordsCleared: Int = getColumnIndexOrThrow(_stmt, "recordsCleared")
        val _columnIndexOfImported: Int = getColumnIndexOrThrow(_stmt, "imported")
        val _columnIndexOfBlundersBoth: Int = getColumnIndexOrThrow(_stmt, "blundersBoth")
        val _columnIndexOfFavourite: Int = getColumnIndexOrThrow(_stmt, "favourite")
        val _result: MatchEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpLength: Int
          // SQLite hands back integers as Long, and Int fields are narrowed with toInt().
          _tmpLength = _stmt.getLong(_columnIndexOfLength).toInt()
          val _tmpCpuLevel: String
          _tmpCpuLevel = _stmt.getText(_columnIndexOfCpuLevel)
          val _tmpUseCube: Boolean
          // Any non-zero stored value reads as true, so 1, 2 or -1 all give true and only 0 gives
          // false.
          _tmpUseCube = _stmt.getLong(_columnIndexOfUseCube).toInt() != 0
          val _tmpJacoby: Boolean
          _tmpJacoby = _stmt.getLong(_columnIndexOfJacoby).toInt() != 0
          val _tmpCrawford: Boolean
          _tmpCrawford = _stmt.getLong(_columnIndexOfCrawford).toInt() != 0
          val _tmpHumanScore: Int
          _tmpHumanScore = _stmt.getLong(_columnIndexOfHumanScore).toInt()
          val _tmpCpuScore: Int
          _tmpCpuScore = _stmt.getLong(_columnIndexOfCpuScore).toInt()
          val _tmpWinner: Int?
          if (_stmt.isNull(_columnIndexOfWinner)) {
            _tmpWinner = null
          } else {
            _tmpWinner = _stmt.getLong(_columnIndexOfWinner).toInt()
          }
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpGames: Int
          _tmpGames = _stmt.getLong(_columnIndexOfGames).toInt()
          val _tmpEloBefore: Double?
          if (_stmt.isNull(_columnIndexOfEloBefore)) {
            _tmpEloBefore = null
          } else {
            _tmpEloBefore = _stmt.getDouble(_columnIndexOfEloBefore)
          }
          val _tmpEloAfter: Double?
          if (_stmt.isNull(_columnIndexOfEloAfter)) {
            _tmpEloAfter = null
          } else {
            _tmpEloAfter = _stmt.getDouble(_columnIndexOfEloAfter)
          }
          val _tmpHumanPerformance: String?
          if (_stmt.isNull(_columnIndexOfHumanPerformance)) {
            _tmpHumanPerformance = null
          } else {
            _tmpHumanPerformance = _stmt.getText(_columnIndexOfHumanPerformance)
          }
          val _tmpCpuPerformance: String?
          if (_stmt.isNull(_columnIndexOfCpuPerformance)) {
            _tmpCpuPerformance = null
          } else {
            _tmpCpuPerformance = _stmt.getText(_columnIndexOfCpuPerformance)
          }
          val _tmpInStats: Boolean
          _tmpInStats = _stmt.getLong(_columnIndexOfInStats).toInt() != 0
          val _tmpRecordsCleared: Boolean
          _tmpRecordsCleared = _stmt.getLong(_columnIndexOfRecordsCleared).toInt() != 0
          val _tmpImported: Boolean
          _tmpImported = _stmt.getLong(_columnIndexOfImported).toInt() != 0
          val _tmpBlundersBoth: Boolean
          _tmpBlundersBoth = _stmt.getLong(_columnIndexOfBlundersBoth).toInt() != 0
          val _tmpFavourite: Boolean
          _tmpFavourite = _stmt.getLong(_columnIndexOfFavourite).toInt() != 0
          // The arguments are positional and must stay in the MatchEntity constructor's order. Two
          // neighbouring values of the same type, such as humanScore and cpuScore, would compile
          // if swapped but would silently exchange their data.
          _result = MatchEntity(_tmpId,_tmpStartedAt,_tmpFinishedAt,_tmpLength,_tmpCpuLevel,_tmpUseCube,_tmpJacoby,_tmpCrawford,_tmpHumanScore,_tmpCpuScore,_tmpWinner,_tmpStatus,_tmpGames,_tmpEloBefore,_tmpEloAfter,_tmpHumanPerformance,_tmpCpuPerformance,_tmpInStats,_tmpRecordsCleared,_tmpImported,_tmpBlundersBoth,_tmpFavourite)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a getter or
        // getColumnIndexOrThrow throws part-way through.
        _stmt.close()
      }
    }
  }

  /**
   * Lists matches for a history view, newest first by startedAt. Every row is mapped the same way
   * as in match(), and an empty table gives an empty list rather than null.
   */
  public override suspend fun history(): List<MatchEntity> {
    // A row is kept when status is non-zero or it has at least one game, and its records have not
    // been cleared. For example, status 0 with games 2 is kept, status 0 with games 0 is dropped,
    // and any row with recordsCleared 1 is dropped whatever its status.
    val _sql: String = "SELECT * FROM matches WHERE (status != 0 OR games > 0) AND recordsCleared = 0 ORDER BY startedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfLength: Int = getColumnIndexOrThrow(_stmt, "length")
        val _columnIndexOfCpuLevel: Int = getColumnIndexOrThrow(_stmt, "cpuLevel")
        val _columnIndexOfUseCube: Int = getColumnIndexOrThrow(_stmt, "useCube")
        val _columnIndexOfJacoby: Int = getColumnIndexOrThrow(_stmt, "jacoby")
        val _columnIndexOfCrawford: Int = getColumnIndexOrThrow(_stmt, "crawford")
        val _columnIndexOfHumanScore: Int = getColumnIndexOrThrow(_stmt, "humanScore")
        val _columnIndexOfCpuScore: Int = getColumnIndexOrThrow(_stmt, "cpuScore")
        val _columnIndexOfWinner: Int = getColumnIndexOrThrow(_stmt, "winner")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfGames: Int = getColumnIndexOrThrow(_stmt, "games")
        val _columnIndexOfEloBefore: Int = getColumnIndexOrThrow(_stmt, "eloBefore")
        val _columnIndexOfEloAfter: Int = getColumnIndexOrThrow(_stmt, "eloAfter")
        val _columnIndexOfHumanPerformance: Int = getColumnIndexOrThrow(_stmt, "humanPerformance")
        val _columnIndexOfCpuPerformance: Int = getColumnIndexOrThrow(_stmt, "cpuPerformance")
        val _columnIndexOfInStats: Int = getColumnIndexOrThrow(_stmt, "inStats")
        val _columnIndexOfRecordsCleared: Int = getColumnIndexOrThrow(_stmt, "recordsCleared")
        val _columnIndexOfImported: Int = getColumnIndexOrThrow(_stmt, "imported")
        val _columnIndexOfBlundersBoth: Int = getColumnIndexOrThrow(_stmt, "blundersBoth")
        val _columnIndexOfFavourite: Int = getColumnIndexOrThrow(_stmt, "favourite")
        // Rows are appended in the order the query returns them, so the list keeps the
        // newest-first sort.
        val _result: MutableList<MatchEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MatchEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpLength: Int
          _tmpLength = _stmt.getLong(_columnIndexOfLength).toInt()
          val _tmpCpuLevel: String
          _tmpCpuLevel = _stmt.getText(_columnIndexOfCpuLevel)
          val _tmpUseCube: Boolean
          _tmpUseCube = _stmt.getLong(_columnIndexOfUseCube).toInt() != 0
          val _tmpJacoby: Boolean
          _tmpJacoby = _stmt.getLong(_columnIndexOfJacoby).toInt() != 0
          val _tmpCrawford: Boolean
          _tmpCrawford = _stmt.getLong(_columnIndexOfCrawford).toInt() != 0
          val _tmpHumanScore: Int
          _tmpHumanScore = _stmt.getLong(_columnIndexOfHumanScore).toInt()
          val _tmpCpuScore: Int
          _tmpCpuScore = _stmt.getLong(_columnIndexOfCpuScore).toInt()
          val _tmpWinner: Int?
          if (_stmt.isNull(_columnIndexOfWinner)) {
            _tmpWinner = null
          } else {
            _tmpWinner = _stmt.getLong(_columnIndexOfWinner).toInt()
          }
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpGames: Int
          _tmpGames = _stmt.getLong(_columnIndexOfGames).toInt()
          val _tmpEloBefore: Double?
          if (_stmt.isNull(_columnIndexOfEloBefore)) {
            _tmpEloBefore = null
          } else {
            _tmpEloBefore = _stmt.getDouble(_columnIndexOfEloBefore)
          }
          val _tmpEloAfter: Double?
          if (_stmt.isNull(_columnIndexOfEloAfter)) {
            _tmpEloAfter = null
          } else {
            _tmpEloAfter = _stmt.getDouble(_columnIndexOfEloAfter)
          }
          val _tmpHumanPerformance: String?
          if (_stmt.isNull(_columnIndexOfHumanPerformance)) {
            _tmpHumanPerformance = null
          } else {
            _tmpHumanPerformance = _stmt.getText(_columnIndexOfHumanPerformance)
          }
          val _tmpCpuPerformance: String?
          if (_stmt.isNull(_columnIndexOfCpuPerformance)) {
            _tmpCpuPerformance = null
          } else {
            _tmpCpuPerformance = _stmt.getText(_columnIndexOfCpuPerformance)
          }
          val _tmpInStats: Boolean
          _tmpInStats = _stmt.getLong(_columnIndexOfInStats).toInt() != 0
          val _tmpRecordsCleared: Boolean
          _tmpRecordsCleared = _stmt.getLong(_columnIndexOfRecordsCleared).toInt() != 0
          val _tmpImported: Boolean
          _tmpImported = _stmt.getLong(_columnIndexOfImported).toInt() != 0
          val _tmpBlundersBoth: Boolean
          _tmpBlundersBoth = _stmt.getLong(_columnIndexOfBlundersBoth).toInt() != 0
          val _tmpFavourite: Boolean
          _tmpFavourite = _stmt.getLong(_columnIndexOfFavourite).toInt() != 0
          _item = MatchEntity(_tmpId,_tmpStartedAt,_tmpFinishedAt,_tmpLength,_tmpCpuLevel,_tmpUseCube,_tmpJacoby,_tmpCrawford,_tmpHumanScore,_tmpCpuScore,_tmpWinner,_tmpStatus,_tmpGames,_tmpEloBefore,_tmpEloAfter,_tmpHumanPerformance,_tmpCpuPerformance,_tmpInStats,_tmpRecordsCleared,_tmpImported,_tmpBlundersBoth,_tmpFavourite)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns matches with status 1, a positive length and inStats set, oldest finish first. It
   * differs from finishedMatchesChronological only in the inStats filter, so setInStats and
   * excludeFinishedFromStats decide which matches appear here.
   */
  public override suspend fun ratedMatchesChronological(): List<MatchEntity> {
    // In SQLite an ascending sort puts NULL first, so a row meeting the filter with no finishedAt
    // would come before every dated row.
    val _sql: String = "SELECT * FROM matches WHERE status = 1 AND length > 0 AND inStats = 1 ORDER BY finishedAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfLength: Int = getColumnIndexOrThrow(_stmt, "length")
        val _columnIndexOfCpuLevel: Int = getColumnIndexOrThrow(_stmt, "cpuLevel")
        val _columnIndexOfUseCube: Int = getColumnIndexOrThrow(_stmt, "useCube")
        val _columnIndexOfJacoby: Int = getColumnIndexOrThrow(_stmt, "jacoby")
        val _columnIndexOfCrawford: Int = getColumnIndexOrThrow(_stmt, "crawford")
        val _columnIndexOfHumanScore: Int = getColumnIndexOrThrow(_stmt, "humanScore")
        val _columnIndexOfCpuScore: Int = getColumnIndexOrThrow(_stmt, "cpuScore")
        val _columnIndexOfWinner: Int = getColumnIndexOrThrow(_stmt, "winner")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfGames: Int = getColumnIndexOrThrow(_stmt, "games")
        val _columnIndexOfEloBefore: Int = getColumnIndexOrThrow(_stmt, "eloBefore")
        val _columnIndexOfEloAfter: Int = getColumnIndexOrThrow(_stmt, "eloAfter")
        val _columnIndexOfHumanPerformance: Int = getColumnIndexOrThrow(_stmt, "humanPerformance")
        val _columnIndexOfCpuPerformance: Int = getColumnIndexOrThrow(_stmt, "cpuPerformance")
        val _columnIndexOfInStats: Int = getColumnIndexOrThrow(_stmt, "inStats")
        val _columnIndexOfRecordsCleared: Int = getColumnIndexOrThrow(_stmt, "recordsCleared")
        val _columnIndexOfImported: Int = getColumnIndexOrThrow(_stmt, "imported")
        val _columnIndexOfBlundersBoth: Int = getColumnIndexOrThrow(_stmt, "blundersBoth")
        val _columnIndexOfFavourite: Int = getColumnIndexOrThrow(_stmt, "favourite")
        val _result: MutableList<MatchEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MatchEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpLength: Int
          _tmpLength = _stmt.getLong(_columnIndexOfLength).toInt()
          val _tmpCpuLevel: String
          _tmpCpuLevel = _stmt.getText(_columnIndexOfCpuLevel)
          val _tmpUseCube: Boolean
          _tmpUseCube = _stmt.getLong(_columnIndexOfUseCube).toInt() != 0
          val _tmpJacoby: Boolean
          _tmpJacoby = _stmt.getLong(_columnIndexOfJacoby).toInt() != 0
          val _tmpCrawford: Boolean
          _tmpCrawford = _stmt.getLong(_columnIndexOfCrawford).toInt() != 0
          val _tmpHumanScore: Int
          _tmpHumanScore = _stmt.getLong(_columnIndexOfHumanScore).toInt()
          val _tmpCpuScore: Int
          _tmpCpuScore = _stmt.getLong(_columnIndexOfCpuScore).toInt()
          val _tmpWinner: Int?
          if (_stmt.isNull(_columnIndexOfWinner)) {
            _tmpWinner = null
          } else {
            _tmpWinner = _stmt.getLong(_columnIndexOfWinner).toInt()
          }
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpGames: Int
          _tmpGames = _stmt.getLong(_columnIndexOfGames).toInt()
          val _tmpEloBefore: Double?
          if (_stmt.isNull(_columnIndexOfEloBefore)) {
            _tmpEloBefore = null
          } else {
            _tmpEloBefore = _stmt.getDouble(_columnIndexOfEloBefore)
          }
          val _tmpEloAfter: Double?
          if (_stmt.isNull(_columnIndexOfEloAfter)) {
            _tmpEloAfter = null
          } else {
            _tmpEloAfter = _stmt.getDouble(_columnIndexOfEloAfter)
          }
          val _tmpHumanPerformance: String?
          if (_stmt.isNull(_columnIndexOfHumanPerformance)) {
            _tmpHumanPerformance = null
          } else {
            _tmpHumanPerformance = _stmt.getText(_columnIndexOfHumanPerformance)
          }
          val _tmpCpuPerformance: String?
          if (_stmt.isNull(_columnIndexOfCpuPerformance)) {
            _tmpCpuPerformance = null
          } else {
            _tmpCpuPerformance = _stmt.getText(_columnIndexOfCpuPerformance)
          }
          val _tmpInStats: Boolean
          _tmpInStats = _stmt.getLong(_columnIndexOfInStats).toInt() != 0
          val _tmpRecordsCleared: Boolean
          _tmpRecordsCleared = _stmt.getLong(_columnIndexOfRecordsCleared).toInt() != 0
          val _tmpImported: Boolean
          _tmpImported = _stmt.getLong(_columnIndexOfImported).toInt() != 0
          val _tmpBlundersBoth: Boolean
          _tmpBlundersBoth = _stmt.getLong(_columnIndexOfBlundersBoth).toInt() != 0
          val _tmpFavourite: Boolean
          _tmpFavourite = _stmt.getLong(_columnIndexOfFavourite).toInt() != 0
          _item = MatchEntity(_tmpId,_tmpStartedAt,_tmpFinishedAt,_tmpLength,_tmpCpuLevel,_tmpUseCube,_tmpJacoby,_tmpCrawford,_tmpHumanScore,_tmpCpuScore,_tmpWinner,_tmpStatus,_tmpGames,_tmpEloBefore,_tmpEloAfter,_tmpHumanPerformance,_tmpCpuPerformance,_tmpInStats,_tmpRecordsCleared,_tmpImported,_tmpBlundersBoth,_tmpFavourite)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same filter and order as ratedMatchesChronological, except that inStats is ignored. Matches
   * that were excluded from stats still appear here.
   */
  public override suspend fun finishedMatchesChronological(): List<MatchEntity> {
    val _sql: String = "SELECT * FROM matches WHERE status = 1 AND length > 0 ORDER BY finishedAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfLength: Int = getColumnIndexOrThrow(_stmt, "length")
        val _columnIndexOfCpuLevel: Int = getColumnIndexOrThrow(_stmt, "cpuLevel")
        val _columnIndexOfUseCube: Int = getColumnIndexOrThrow(_stmt, "useCube")
        val _columnIndexOfJacoby: Int = getColumnIndexOrThrow(_stmt, "jacoby")
        val _columnIndexOfCrawford: Int = getColumnIndexOrThrow(_stmt, "crawford")
        val _columnIndexOfHumanScore: Int = getColumnIndexOrThrow(_stmt, "humanScore")
        val _columnIndexOfCpuScore: Int = getColumnIndexOrThrow(_stmt, "cpuScore")
        val _columnIndexOfWinner: Int = getColumnIndexOrThrow(_stmt, "winner")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfGames: Int = getColumnIndexOrThrow(_stmt, "games")
        val _columnIndexOfEloBefore: Int = getColumnIndexOrThrow(_stmt, "eloBefore")
        val _columnIndexOfEloAfter: Int = getColumnIndexOrThrow(_stmt, "eloAfter")
        val _columnIndexOfHumanPerformance: Int = getColumnIndexOrThrow(_stmt, "humanPerformance")
        val _columnIndexOfCpuPerformance: Int = getColumnIndexOrThrow(_stmt, "cpuPerformance")
        val _columnIndexOfInStats: Int = getColumnIndexOrThrow(_stmt, "inStats")
        val _columnIndexOfRecordsCleared: Int = getColumnIndexOrThrow(_stmt, "recordsCleared")
        val _columnIndexOfImported: Int = getColumnIndexOrThrow(_stmt, "imported")
        val _columnIndexOfBlundersBoth: Int = getColumnIndexOrThrow(_stmt, "blundersBoth")
        val _columnIndexOfFavourite: Int = getColumnIndexOrThrow(_stmt, "favourite")
        val _result: MutableList<MatchEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MatchEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpLength: Int
          _tmpLength = _stmt.getLong(_columnIndexOfLength).toInt()
          val _tmpCpuLevel: String
          _tmpCpuLevel = _stmt.getText(_columnIndexOfCpuLevel)
          val _tmpUseCube: Boolean
          _tmpUseCube = _stmt.getLong(_columnIndexOfUseCube).toInt() != 0
          val _tmpJacoby: Boolean
          _tmpJacoby = _stmt.getLong(_columnIndexOfJacoby).toInt() != 0
          val _tmpCrawford: Boolean
          _tmpCrawford = _stmt.getLong(_columnIndexOfCrawford).toInt() != 0
          val _tmpHumanScore: Int
          _tmpHumanScore = _stmt.getLong(_columnIndexOfHumanScore).toInt()
          val _tmpCpuScore: Int
          _tmpCpuScore = _stmt.getLong(_columnIndexOfCpuScore).toInt()
          val _tmpWinner: Int?
          if (_stmt.isNull(_columnIndexOfWinner)) {
            _tmpWinner = null
          } else {
            _tmpWinner = _stmt.getLong(_columnIndexOfWinner).toInt()
          }
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpGames: Int
          _tmpGames = _stmt.getLong(_columnIndexOfGames).toInt()
          val _tmpEloBefore: Double?
          if (_stmt.isNull(_columnIndexOfEloBefore)) {
            _tmpEloBefore = null
          } else {
            _tmpEloBefore = _stmt.getDouble(_columnIndexOfEloBefore)
          }
          val _tmpEloAfter: Double?
          if (_stmt.isNull(_columnIndexOfEloAfter)) {
            _tmpEloAfter = null
          } else {
            _tmpEloAfter = _stmt.getDouble(_columnIndexOfEloAfter)
          }
          val _tmpHumanPerformance: String?
          if (_stmt.isNull(_columnIndexOfHumanPerformance)) {
            _tmpHumanPerformance = null
          } else {
            _tmpHumanPerformance = _stmt.getText(_columnIndexOfHumanPerformance)
          }
          val _tmpCpuPerformance: String?
          if (_stmt.isNull(_columnIndexOfCpuPerformance)) {
            _tmpCpuPerformance = null
          } else {
            _tmpCpuPerformance = _stmt.getText(_columnIndexOfCpuPerformance)
          }
          val _tmpInStats: Boolean
          _tmpInStats = _stmt.getLong(_columnIndexOfInStats).toInt() != 0
          val _tmpRecordsCleared: Boolean
          _tmpRecordsCleared = _stmt.getLong(_columnIndexOfRecordsCleared).toInt() != 0
          val _tmpImported: Boolean
          _tmpImported = _stmt.getLong(_columnIndexOfImported).toInt() != 0
          val _tmpBlundersBoth: Boolean
          _tmpBlundersBoth = _stmt.getLong(_columnIndexOfBlundersBoth).toInt() != 0
          val _tmpFavourite: Boolean
          _tmpFavourite = _stmt.getLong(_columnIndexOfFavourite).toInt() != 0
          _item = MatchEntity(_tmpId,_tmpStartedAt,_tmpFinishedAt,_tmpLength,_tmpCpuLevel,_tmpUseCube,_tmpJacoby,_tmpCrawford,_tmpHumanScore,_tmpCpuScore,_tmpWinner,_tmpStatus,_tmpGames,_tmpEloBefore,_tmpEloAfter,_tmpHumanPerformance,_tmpCpuPerformance,_tmpInStats,_tmpRecordsCleared,_tmpImported,_tmpBlundersBoth,_tmpFavourite)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every match row with no filter and no ORDER BY, so the list order is whatever SQLite
   * yields and callers must not rely on it.
   */
  public override suspend fun allMatches(): List<MatchEntity> {
    val _sql: String = "SELECT * FROM matches"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfLength: Int = getColumnIndexOrThrow(_stmt, "length")
        val _columnIndexOfCpuLevel: Int = getColumnIndexOrThrow(_stmt, "cpuLevel")
        val _columnIndexOfUseCube: Int = getColumnIndexOrThrow(_stmt, "useCube")
        val _columnIndexOfJacoby: Int = getColumnIndexOrThrow(_stmt, "jacoby")
        val _columnIndexOfCrawford: Int = getColumnIndexOrThrow(_stmt, "crawford")
        val _columnIndexOfHumanScore: Int = getColumnIndexOrThrow(_stmt, "humanScore")
        val _columnIndexOfCpuScore: Int = getColumnIndexOrThrow(_stmt, "cpuScore")
        val _columnIndexOfWinner: Int = getColumnIndexOrThrow(_stmt, "winner")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfGames: Int = getColumnIndexOrThrow(_stmt, "games")
        val _columnIndexOfEloBefore: Int = getColumnIndexOrThrow(_stmt, "eloBefore")
        val _columnIndexOfEloAfter: Int = getColumnIndexOrThrow(_stmt, "eloAfter")
        val _columnIndexOfHumanPerformance: Int = getColumnIndexOrThrow(_stmt, "humanPerformance")
        val _columnIndexOfCpuPerformance: Int = getColumnIndexOrThrow(_stmt, "cpuPerformance")
        val _columnIndexOfInStats: Int = getColumnIndexOrThrow(_stmt, "inStats")
        val _columnIndexOfRecordsCleared: Int = getColumnIndexOrThrow(_stmt, "recordsCleared")
        val _columnIndexOfImported: Int = getColumnIndexOrThrow(_stmt, "imported")
        val _columnIndexOfBlundersBoth: Int = getColumnIndexOrThrow(_stmt, "blundersBoth")
        val _columnIndexOfFavourite: Int = getColumnIndexOrThrow(_stmt, "favourite")
        val _result: MutableList<MatchEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MatchEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpLength: Int
          _tmpLength = _stmt.getLong(_columnIndexOfLength).toInt()
          val _tmpCpuLevel: String
          _tmpCpuLevel = _stmt.getText(_columnIndexOfCpuLevel)
          val _tmpUseCube: Boolean
          _tmpUseCube = _stmt.getLong(_columnIndexOfUseCube).toInt() != 0
          val _tmpJacoby: Boolean
          _tmpJacoby = _stmt.getLong(_columnIndexOfJacoby).toInt() != 0
          val _tmpCrawford: Boolean
          _tmpCrawford = _stmt.getLong(_columnIndexOfCrawford).toInt() != 0
          val _tmpHumanScore: Int
          _tmpHumanScore = _stmt.getLong(_columnIndexOfHumanScore).toInt()
          val _tmpCpuScore: Int
          _tmpCpuScore = _stmt.getLong(_columnIndexOfCpuScore).toInt()
          val _tmpWinner: Int?
          if (_stmt.isNull(_columnIndexOfWinner)) {
            _tmpWinner = null
          } else {
            _tmpWinner = _stmt.getLong(_columnIndexOfWinner).toInt()
          }
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpGames: Int
          _tmpGames = _stmt.getLong(_columnIndexOfGames).toInt()
          val _tmpEloBefore: Double?
          if (_stmt.isNull(_columnIndexOfEloBefore)) {
            _tmpEloBefore = null
          } else {
            _tmpEloBefore = _stmt.getDouble(_columnIndexOfEloBefore)
          }
          val _tmpEloAfter: Double?
          if (_stmt.isNull(_columnIndexOfEloAfter)) {
            _tmpEloAfter = null
          } else {
            _tmpEloAfter = _stmt.getDouble(_columnIndexOfEloAfter)
          }
          val _tmpHumanPerformance: String?
          if (_stmt.isNull(_columnIndexOfHumanPerformance)) {
            _tmpHumanPerformance = null
          } else {
            _tmpHumanPerformance = _stmt.getText(_columnIndexOfHumanPerformance)
          }
          val _tmpCpuPerformance: String?
          if (_stmt.isNull(_columnIndexOfCpuPerformance)) {
            _tmpCpuPerformance = null
          } else {
            _tmpCpuPerformance = _stmt.getText(_columnIndexOfCpuPerformance)
          }
          val _tmpInStats: Boolean
          _tmpInStats = _stmt.getLong(_columnIndexOfInStats).toInt() != 0
          val _tmpRecordsCleared: Boolean
          _tmpRecordsCleared = _stmt.getLong(_columnIndexOfRecordsCleared).toInt() != 0
          val _tmpImported: Boolean
          _tmpImported = _stmt.getLong(_columnIndexOfImported).toInt() != 0
          val _tmpBlundersBoth: Boolean
          _tmpBlundersBoth = _stmt.getLong(_columnIndexOfBlundersBoth).toInt() != 0
          val _tmpFavourite: Boolean
          _tmpFavourite = _stmt.getLong(_columnIndexOfFavourite).toInt() != 0
          _item = MatchEntity(_tmpId,_tmpStartedAt,_tmpFinishedAt,_tmpLength,_tmpCpuLevel,_tmpUseCube,_tmpJacoby,_tmpCrawford,_tmpHumanScore,_tmpCpuScore,_tmpWinner,_tmpStatus,_tmpGames,_tmpEloBefore,_tmpEloAfter,_tmpHumanPerformance,_tmpCpuPerformance,_tmpInStats,_tmpRecordsCleared,_tmpImported,_tmpBlundersBoth,_tmpFavourite)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the games of one match sorted by number ascending. A matchId with no games gives an
   * empty list.
   */
  public override suspend fun games(matchId: Long): List<GameEntity> {
    val _sql: String = "SELECT * FROM games WHERE matchId = ? ORDER BY number"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, matchId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMatchId: Int = getColumnIndexOrThrow(_stmt, "matchId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfWinner: Int = getColumnIndexOrThrow(_stmt, "winner")
        val _columnIndexOfWinType: Int = getColumnIndexOrThrow(_stmt, "winType")
        val _columnIndexOfPoints: Int = getColumnIndexOrThrow(_stmt, "points")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _columnIndexOfScoreBeforeHuman: Int = getColumnIndexOrThrow(_stmt, "scoreBeforeHuman")
        val _columnIndexOfScoreBeforeCpu: Int = getColumnIndexOrThrow(_stmt, "scoreBeforeCpu")
        val _columnIndexOfOriginalRecord: Int = getColumnIndexOrThrow(_stmt, "originalRecord")
        val _columnIndexOfOriginalSummary: Int = getColumnIndexOrThrow(_stmt, "originalSummary")
        val _result: MutableList<GameEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GameEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMatchId: Long
          _tmpMatchId = _stmt.getLong(_columnIndexOfMatchId)
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpFinishedAt: Long
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          val _tmpWinner: Int
          _tmpWinner = _stmt.getLong(_columnIndexOfWinner).toInt()
          val _tmpWinType: String
          _tmpWinType = _stmt.getText(_columnIndexOfWinType)
          val _tmpPoints: Int
          _tmpPoints = _stmt.getLong(_columnIndexOfPoints).toInt()
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpRecord: String
          _tmpRecord = _stmt.getText(_columnIndexOfRecord)
          val _tmpScoreBeforeHuman: Int
          _tmpScoreBeforeHuman = _stmt.getLong(_columnIndexOfScoreBeforeHuman).toInt()
          val _tmpScoreBeforeCpu: Int
          _tmpScoreBeforeCpu = _stmt.getLong(_columnIndexOfScoreBeforeCpu).toInt()
          val _tmpOriginalRecord: String?
          if (_stmt.isNull(_columnIndexOfOriginalRecord)) {
            _tmpOriginalRecord = null
          } else {
            _tmpOriginalRecord = _stmt.getText(_columnIndexOfOriginalRecord)
          }
          val _tmpOriginalSummary: String?
          if (_stmt.isNull(_columnIndexOfOriginalSummary)) {
            _tmpOriginalSummary = null
          } else {
            _tmpOriginalSummary = _stmt.getText(_columnIndexOfOriginalSummary)
          }
          _item = GameEntity(_tmpId,_tmpMatchId,_tmpNumber,_tmpFinishedAt,_tmpWinner,_tmpWinType,_tmpPoints,_tmpSummary,_tmpRecord,_tmpScoreBeforeHuman,_tmpScoreBeforeCpu,_tmpOriginalRecord,_tmpOriginalSummary)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a single game by match and number. It returns null when none exists, and only the
   * first row is read if several share that pair.
   */
  public override suspend fun game(matchId: Long, number: Int): GameEntity? {
    val _sql: String = "SELECT * FROM games WHERE matchId = ? AND number = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, matchId)
        _argIndex = 2
        // number is an Int and is widened to Long for binding. The matchId bind at index 1 and
        // this one at index 2 follow the order of the two placeholders in the WHERE clause.
        _stmt.bindLong(_argIndex, number.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMatchId: Int = getColumnIndexOrThrow(_stmt, "matchId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfWinner: Int = getColumnIndexOrThrow(_stmt, "winner")
        val _columnIndexOfWinType: Int = getColumnIndexOrThrow(_stmt, "winType")
        val _columnIndexOfPoints: Int = getColumnIndexOrThrow(_stmt, "points")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _columnIndexOfScoreBeforeHuman: Int = getColumnIndexOrThrow(_stmt, "scoreBeforeHuman")
        val _columnIndexOfScoreBeforeCpu: Int = getColumnIndexOrThrow(_stmt, "scoreBeforeCpu")
        val _columnIndexOfOriginalRecord: Int = getColumnIndexOrThrow(_stmt, "originalRecord")
        val _columnIndexOfOriginalSummary: Int = getColumnIndexOrThrow(_stmt, "originalSummary")
        val _result: GameEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMatchId: Long
          _tmpMatchId = _stmt.getLong(_columnIndexOfMatchId)
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpFinishedAt: Long
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          val _tmpWinner: Int
          _tmpWinner = _stmt.getLong(_columnIndexOfWinner).toInt()
          val _tmpWinType: String
          _tmpWinType = _stmt.getText(_columnIndexOfWinType)
          val _tmpPoints: Int
          _tmpPoints = _stmt.getLong(_columnIndexOfPoints).toInt()
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpRecord: String
          _tmpRecord = _stmt.getText(_columnIndexOfRecord)
          val _tmpScoreBeforeHuman: Int
          _tmpScoreBeforeHuman = _stmt.getLong(_columnIndexOfScoreBeforeHuman).toInt()
          val _tmpScoreBeforeCpu: Int
          _tmpScoreBeforeCpu = _stmt.getLong(_columnIndexOfScoreBeforeCpu).toInt()
          val _tmpOriginalRecord: String?
          if (_stmt.isNull(_columnIndexOfOriginalRecord)) {
            _tmpOriginalRecord = null
          } else {
            _tmpOriginalRecord = _stmt.getText(_columnIndexOfOriginalRecord)
          }
          val _tmpOriginalSummary: String?
          if (_stmt.isNull(_columnIndexOfOriginalSummary)) {
            _tmpOriginalSummary = null
          } else {
            _tmpOriginalSummary = _stmt.getText(_columnIndexOfOriginalSummary)
          }
          _result = GameEntity(_tmpId,_tmpMatchId,_tmpNumber,_tmpFinishedAt,_tmpWinner,_tmpWinType,_tmpPoints,_tmpSummary,_tmpRecord,_tmpScoreBeforeHuman,_tmpScoreBeforeCpu,_tmpOriginalRecord,_tmpOriginalSummary)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only the (matchId, number) pair of each game whose record text contains the pending
   * marker, ordered by finishedAt so older games come first.
   */
  public override suspend fun gamesWithPending(): List<GameKey> {
    // LIKE matches the literal text "pending":true anywhere inside record, with no space after the
    // colon. SQLite's LIKE ignores ASCII letter case by default.
    val _sql: String = "SELECT matchId, number FROM games WHERE record LIKE '%\"pending\":true%' ORDER BY finishedAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The query names its two columns, so their positions are fixed at 0 and 1 and need no
        // lookup by name. Reordering the SELECT list would require changing these numbers.
        val _columnIndexOfMatchId: Int = 0
        val _columnIndexOfNumber: Int = 1
        val _result: MutableList<GameKey> = mutableListOf()
        while (_stmt.step()) {
          val _item: GameKey
          val _tmpMatchId: Long
          _tmpMatchId = _stmt.getLong(_columnIndexOfMatchId)
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          _item = GameKey(_tmpMatchId,_tmpNumber)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every game with its stored record replaced by an empty string and both original fields
   * set to null. Passing one of these entities to updateGame or insertGame would write that empty
   * record and those nulls over the stored values.
   */
  public override suspend fun allGameSummaries(): List<GameEntity> {
    // '' AS record keeps a text column at position 8, so GameEntity's non-null record field still
    // gets a value while the stored record text is never read.
    val _sql: String = "SELECT id, matchId, number, finishedAt, winner, winType, points, summary, '' AS record, scoreBeforeHuman, scoreBeforeCpu FROM games"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions 0 to 10 follow the SELECT list exactly. The two original* columns are not
        // selected, which is why they are not read below.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfMatchId: Int = 1
        val _columnIndexOfNumber: Int = 2
        val _columnIndexOfFinishedAt: Int = 3
        val _columnIndexOfWinner: Int = 4
        val _columnIndexOfWinType: Int = 5
        val _columnIndexOfPoints: Int = 6
        val _columnIndexOfSummary: Int = 7
        val _columnIndexOfRecord: Int = 8
        val _columnIndexOfScoreBeforeHuman: Int = 9
        val _columnIndexOfScoreBeforeCpu: Int = 10
        val _result: MutableList<GameEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GameEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMatchId: Long
          _tmpMatchId = _stmt.getLong(_columnIndexOfMatchId)
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpFinishedAt: Long
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          val _tmpWinner: Int
          _tmpWinner = _stmt.getLong(_columnIndexOfWinner).toInt()
          val _tmpWinType: String
          _tmpWinType = _stmt.getText(_columnIndexOfWinType)
          val _tmpPoints: Int
          _tmpPoints = _stmt.getLong(_columnIndexOfPoints).toInt()
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpRecord: String
          _tmpRecord = _stmt.getText(_columnIndexOfRecord)
          val _tmpScoreBeforeHuman: Int
          _tmpScoreBeforeHuman = _stmt.getLong(_columnIndexOfScoreBeforeHuman).toInt()
          val _tmpScoreBeforeCpu: Int
          _tmpScoreBeforeCpu = _stmt.getLong(_columnIndexOfScoreBeforeCpu).toInt()
          // The last two constructor arguments are fixed nulls because originalRecord and
          // originalSummary are absent from this query.
          _item = GameEntity(_tmpId,_tmpMatchId,_tmpNumber,_tmpFinishedAt,_tmpWinner,_tmpWinType,_tmpPoints,_tmpSummary,_tmpRecord,_tmpScoreBeforeHuman,_tmpScoreBeforeCpu,null,null)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads only the snapshot stored in slot 0 and returns null when that slot is empty. Rows saved
   * under other slots are ignored here, although clearCurrent deletes them too.
   */
  public override suspend fun current(): CurrentMatchEntity? {
    val _sql: String = "SELECT * FROM current_match WHERE slot = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _result: CurrentMatchEntity?
        if (_stmt.step()) {
          val _tmpSlot: Int
          _tmpSlot = _stmt.getLong(_columnIndexOfSlot).toInt()
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          _result = CurrentMatchEntity(_tmpSlot,_tmpJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the blunders whose marked flag equals the argument. The Boolean is bound as 1 or 0, the
   * same values the adapters store.
   */
  public override suspend fun blunders(marked: Boolean): List<BlunderEntity> {
    // Rows are sorted newest first by playedAt. Ties fall to the higher matchId, then the higher
    // gameNumber, then the higher decisionIndex, so the order is fully fixed as long as those four
    // values differ.
    val _sql: String = "SELECT * FROM blunders WHERE marked = ? ORDER BY playedAt DESC, matchId DESC, gameNumber DESC, decisionIndex DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (marked) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMatchId: Int = getColumnIndexOrThrow(_stmt, "matchId")
        val _columnIndexOfGameNumber: Int = getColumnIndexOrThrow(_stmt, "gameNumber")
        val _columnIndexOfDecisionIndex: Int = getColumnIndexOrThrow(_stmt, "decisionIndex")
        val _columnIndexOfPlayedAt: Int = getColumnIndexOrThrow(_stmt, "playedAt")
        val _columnIndexOfMatchLength: Int = getColumnIndexOrThrow(_stmt, "matchLength")
        val _columnIndexOfCpuLevel: Int = getColumnIndexOrThrow(_stmt, "cpuLevel")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _columnIndexOfOpponent: Int = getColumnIndexOrThrow(_stmt, "opponent")
        val _columnIndexOfMarked: Int = getColumnIndexOrThrow(_stmt, "marked")
        val _result: MutableList<BlunderEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BlunderEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMatchId: Long
          _tmpMatchId = _stmt.getLong(_columnIndexOfMatchId)
          val _tmpGameNumber: Int
          _tmpGameNumber = _stmt.getLong(_columnIndexOfGameNumber).toInt()
          val _tmpDecisionIndex: Int
          _tmpDecisionIndex = _stmt.getLong(_columnIndexOfDecisionIndex).toInt()
          val _tmpPlayedAt: Long
          _tmpPlayedAt = _stmt.getLong(_columnIndexOfPlayedAt)
          val _tmpMatchLength: Int
          _tmpMatchLength = _stmt.getLong(_columnIndexOfMatchLength).toInt()
          val _tmpCpuLevel: String
          _tmpCpuLevel = _stmt.getText(_columnIndexOfCpuLevel)
          val _tmpError: Float
          // error is stored as a REAL and read back as a Double, then narrowed to the entity's
          // Float.
          _tmpError = _stmt.getDouble(_columnIndexOfError).toFloat()
          val _tmpRecord: String
          _tmpRecord = _stmt.getText(_columnIndexOfRecord)
          val _tmpOpponent: Boolean
          _tmpOpponent = _stmt.getLong(_columnIndexOfOpponent).toInt() != 0
          val _tmpMarked: Boolean
          _tmpMarked = _stmt.getLong(_columnIndexOfMarked).toInt() != 0
          _item = BlunderEntity(_tmpId,_tmpMatchId,_tmpGameNumber,_tmpDecisionIndex,_tmpPlayedAt,_tmpMatchLength,_tmpCpuLevel,_tmpError,_tmpRecord,_tmpOpponent,_tmpMarked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one blunder by its match, game number and decision index. It returns null when there
   * is no such row, and only the first row is used if several match.
   */
  public override suspend fun blunderAt(
    matchId: Long,
    gameNumber: Int,
    index: Int,
  ): BlunderEntity? {
    val _sql: String = "SELECT * FROM blunders WHERE matchId = ? AND gameNumber = ? AND decisionIndex = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, matchId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, gameNumber.toLong())
        _argIndex = 3
        // The caller's index parameter is compared against the decisionIndex column. The three
        // binds follow the WHERE clause order: matchId, gameNumber, decisionIndex.
        _stmt.bindLong(_argIndex, index.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMatchId: Int = getColumnIndexOrThrow(_stmt, "matchId")
        val _columnIndexOfGameNumber: Int = getColumnIndexOrThrow(_stmt, "gameNumber")
        val _columnIndexOfDecisionIndex: Int = getColumnIndexOrThrow(_stmt, "decisionIndex")
        val _columnIndexOfPlayedAt: Int = getColumnIndexOrThrow(_stmt, "playedAt")
        val _columnIndexOfMatchLength: Int = getColumnIndexOrThrow(_stmt, "matchLength")
        val _columnIndexOfCpuLevel: Int = getColumnIndexOrThrow(_stmt, "cpuLevel")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _columnIndexOfOpponent: Int = getColumnIndexOrThrow(_stmt, "opponent")
        val _columnIndexOfMarked: Int = getColumnIndexOrThrow(_stmt, "marked")
        val _result: BlunderEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMatchId: Long
          _tmpMatchId = _stmt.getLong(_columnIndexOfMatchId)
          val _tmpGameNumber: Int
          _tmpGameNumber = _stmt.getLong(_columnIndexOfGameNumber).toInt()
          val _tmpDecisionIndex: Int
          _tmpDecisionIndex = _stmt.getLong(_columnIndexOfDecisionIndex).toInt()
          val _tmpPlayedAt: Long
          _tmpPlayedAt = _stmt.getLong(_columnIndexOfPlayedAt)
          val _tmpMatchLength: Int
          _tmpMatchLength = _stmt.getLong(_columnIndexOfMatchLength).toInt()
          val _tmpCpuLevel: String
          _tmpCpuLevel = _stmt.getText(_columnIndexOfCpuLevel)
          val _tmpError: Float
          _tmpError = _stmt.getDouble(_columnIndexOfError).toFloat()
          val _tmpRecord: String
          _tmpRecord = _stmt.getText(_columnIndexOfRecord)
          val _tmpOpponent: Boolean
          _tmpOpponent = _stmt.getLong(_columnIndexOfOpponent).toInt() != 0
          val _tmpMarked: Boolean
          _tmpMarked = _stmt.getLong(_columnIndexOfMarked).toInt() != 0
          _result = BlunderEntity(_tmpId,_tmpMatchId,_tmpGameNumber,_tmpDecisionIndex,_tmpPlayedAt,_tmpMatchLength,_tmpCpuLevel,_tmpError,_tmpRecord,_tmpOpponent,_tmpMarked)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the rows whose marked flag equals the argument. COUNT(*) always yields exactly one row,
   * even on an empty table, so the result is read from column 0.
   */
  public override suspend fun blunderCount(marked: Boolean): Int {
    val _sql: String = "SELECT COUNT(*) FROM blunders WHERE marked = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (marked) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        val _result: Int
        if (_stmt.step()) {
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(0).toInt()
          _result = _tmp_1
        } else {
          // This else branch keeps the method total. Because COUNT(*) always returns a row, in
          // practice the count comes from the branch above.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all blunders of one match. There is no ORDER BY, so the order is not defined.
   */
  public override suspend fun blundersOfMatch(matchId: Long): List<BlunderEntity> {
    val _sql: String = "SELECT * FROM blunders WHERE matchId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, matchId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMatchId: Int = getColumnIndexOrThrow(_stmt, "matchId")
        val _columnIndexOfGameNumber: Int = getColumnIndexOrThrow(_stmt, "gameNumber")
        val _columnIndexOfDecisionIndex: Int = getColumnIndexOrThrow(_stmt, "decisionIndex")
        val _columnIndexOfPlayedAt: Int = getColumnIndexOrThrow(_stmt, "playedAt")
        val _columnIndexOfMatchLength: Int = getColumnIndexOrThrow(_stmt, "matchLength")
        val _columnIndexOfCpuLevel: Int = getColumnIndexOrThrow(_stmt, "cpuLevel")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _columnIndexOfOpponent: Int = getColumnIndexOrThrow(_stmt, "opponent")
        val _columnIndexOfMarked: Int = getColumnIndexOrThrow(_stmt, "marked")
        val _result: MutableList<BlunderEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BlunderEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMatchId: Long
          _tmpMatchId = _stmt.getLong(_columnIndexOfMatchId)
          val _tmpGameNumber: Int
          _tmpGameNumber = _stmt.getLong(_columnIndexOfGameNumber).toInt()
          val _tmpDecisionIndex: Int
          _tmpDecisionIndex = _stmt.getLong(_columnIndexOfDecisionIndex).toInt()
          val _tmpPlayedAt: Long
          _tmpPlayedAt = _stmt.getLong(_columnIndexOfPlayedAt)
          val _tmpMatchLength: Int
          _tmpMatchLength = _stmt.getLong(_columnIndexOfMatchLength).toInt()
          val _tmpCpuLevel: String
          _tmpCpuLevel = _stmt.getText(_columnIndexOfCpuLevel)
          val _tmpError: Float
          _tmpError = _stmt.getDouble(_columnIndexOfError).toFloat()
          val _tmpRecord: String
          _tmpRecord = _stmt.getText(_columnIndexOfRecord)
          val _tmpOpponent: Boolean
          _tmpOpponent = _stmt.getLong(_columnIndexOfOpponent).toInt() != 0
          val _tmpMarked: Boolean
          _tmpMarked = _stmt.getLong(_columnIndexOfMarked).toInt() != 0
          _item = BlunderEntity(_tmpId,_tmpMatchId,_tmpGameNumber,_tmpDecisionIndex,_tmpPlayedAt,_tmpMatchLength,_tmpCpuLevel,_tmpError,_tmpRecord,_tmpOpponent,_tmpMarked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one blunder by key, or null when none has that id.
   */
  public override suspend fun blunder(id: Long): BlunderEntity? {
    val _sql: String = "SELECT * FROM blunders WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMatchId: Int = getColumnIndexOrThrow(_stmt, "matchId")
        val _columnIndexOfGameNumber: Int = getColumnIndexOrThrow(_stmt, "gameNumber")
        val _columnIndexOfDecisionIndex: Int = getColumnIndexOrThrow(_stmt, "decisionIndex")
        val _columnIndexOfPlayedAt: Int = getColumnIndexOrThrow(_stmt, "playedAt")
        val _columnIndexOfMatchLength: Int = getColumnIndexOrThrow(_stmt, "matchLength")
        val _columnIndexOfCpuLevel: Int = getColumnIndexOrThrow(_stmt, "cpuLevel")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _columnIndexOfOpponent: Int = getColumnIndexOrThrow(_stmt, "opponent")
        val _columnIndexOfMarked: Int = getColumnIndexOrThrow(_stmt, "marked")
        val _result: BlunderEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMatchId: Long
          _tmpMatchId = _stmt.getLong(_columnIndexOfMatchId)
          val _tmpGameNumber: Int
          _tmpGameNumber = _stmt.getLong(_columnIndexOfGameNumber).toInt()
          val _tmpDecisionIndex: Int
          _tmpDecisionIndex = _stmt.getLong(_columnIndexOfDecisionIndex).toInt()
          val _tmpPlayedAt: Long
          _tmpPlayedAt = _stmt.getLong(_columnIndexOfPlayedAt)
          val _tmpMatchLength: Int
          _tmpMatchLength = _stmt.getLong(_columnIndexOfMatchLength).toInt()
          val _tmpCpuLevel: String
          _tmpCpuLevel = _stmt.getText(_columnIndexOfCpuLevel)
          val _tmpError: Float
          _tmpError = _stmt.getDouble(_columnIndexOfError).toFloat()
          val _tmpRecord: String
          _tmpRecord = _stmt.getText(_columnIndexOfRecord)
          val _tmpOpponent: Boolean
          _tmpOpponent = _stmt.getLong(_columnIndexOfOpponent).toInt() != 0
          val _tmpMarked: Boolean
          _tmpMarked = _stmt.getLong(_columnIndexOfMarked).toInt() != 0
          _result = BlunderEntity(_tmpId,_tmpMatchId,_tmpGameNumber,_tmpDecisionIndex,_tmpPlayedAt,_tmpMatchLength,_tmpCpuLevel,_tmpError,_tmpRecord,_tmpOpponent,_tmpMarked)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets or clears the inStats flag of one match. An unknown id updates nothing and raises no
   * error. The flag decides whether the match appears in ratedMatchesChronological.
   */
  public override suspend fun setInStats(id: Long, inStats: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE matches SET inStats = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (inStats) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      // A write statement runs on its first step(). It returns no rows, so the result is ignored.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets or clears the favourite flag of one match, stored as 1 or 0. No other column changes.
   */
  public override suspend fun setFavourite(id: Long, favourite: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE matches SET favourite = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (favourite) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears inStats on every match whose status is non-zero in a single statement. Matches with
   * status 0 keep their flag. ratedMatchesChronological then returns nothing until setInStats
   * marks some matches again.
   */
  public override suspend fun excludeFinishedFromStats(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE matches SET inStats = 0 WHERE status != 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Stores both ratings for one match. A null argument writes SQL NULL, which clears a rating
   * instead of leaving the old value in place.
   */
  public override suspend fun setRating(
    id: Long,
    before: Double?,
    after: Double?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE matches SET eloBefore = ?, eloAfter = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      if (before == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindDouble(_argIndex, before)
      }
      _argIndex = 2
      if (after == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindDouble(_argIndex, after)
      }
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties the record text of every game that belongs to a match with non-zero status that
   * started before the given time. Game rows, summaries and the original* columns are kept.
   */
  public override suspend fun clearRecordsBefore(before: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE games SET record = '' WHERE matchId IN (SELECT id FROM matches WHERE status != 0 AND startedAt < ?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, before)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets recordsCleared on the matches chosen by the same status and startedAt test as
   * clearRecordsBefore. history() then leaves those matches out.
   */
  public override suspend fun markRecordsClearedBefore(before: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE matches SET recordsCleared = 1 WHERE status != 0 AND startedAt < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, before)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every snapshot row, whatever its slot, so current() returns null afterwards.
   */
  public override suspend fun clearCurrent(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM current_match"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every game row of every match. The matches and blunders tables are left untouched.
   */
  public override suspend fun deleteAllGames(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM games"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every match with non-zero status. Only the matches table is changed here, so those
   * matches' rows in games and blunders are removed only by the calls that delete them.
   */
  public override suspend fun deleteFinishedMatches(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM matches WHERE status != 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes one match row by key. Its games are removed separately by deleteGamesOf and its
   * blunders by deleteBlundersOfMatch.
   */
  public override suspend fun deleteMatch(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM matches WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes all games whose matchId equals id. The parameter is a match key, not a game key.
   */
  public override suspend fun deleteGamesOf(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM games WHERE matchId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Marks one blunder and in the same statement overwrites its error and record. An unknown id
   * changes nothing.
   */
  public override suspend fun setMarkedBlunder(
    id: Long,
    error: Float,
    record: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE blunders SET marked = 1, error = ?, record = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The Float error is widened to Double for binding, in line with the adapters' binding of
      // the same column.
      _stmt.bindDouble(_argIndex, error.toDouble())
      _argIndex = 2
      _stmt.bindText(_argIndex, record)
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes one blunder by key. An unknown id deletes nothing and raises no error.
   */
  public override suspend fun deleteBlunder(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM blunders WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Despite the method's name, only rows with marked 0 are deleted. Blunders marked through
   * setMarkedBlunder or saved with marked true survive.
   */
  public override suspend fun deleteAllBlunders(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM blunders WHERE marked = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Builds the SQL on every call, because the number of placeholders depends on the list size.
   */
  public override suspend fun deleteBlunders(ids: List<Long>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM blunders WHERE id IN (")
    val _inputSize: Int = ids.size
    // appendPlaceholders writes one ? per element, separated by commas. For ids [4, 9, 12] the
    // text becomes "DELETE FROM blunders WHERE id IN (?,?,?)".
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Binding starts at index 1 and follows the list order, so the first id fills the first ?
      // and so on. Repeated ids just bind the same value twice, which deletes the same row once.
      for (_item: Long in ids) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the blunders of one match and returns how many rows were removed, for example 3 when
   * that match had three blunders and 0 when it had none.
   */
  public override suspend fun deleteBlundersOfMatch(matchId: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM blunders WHERE matchId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, matchId)
      _stmt.step()
      // getTotalChangedRows reads SQLite's change count for the last statement run on this
      // connection. It must therefore come after step() and before any other statement on the same
      // connection. Its value is the result of the block.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * The companion exposes the converter classes this DAO depends on, read through
   * getRequiredConverters.
   */
  public companion object {
    /**
     * The list is empty: every column is bound and read with the built-in long, double and text
     * calls above, so no converter class is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
