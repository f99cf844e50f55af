/*
 * Backs the app's SQLite database through Room: it declares thirteen tables, checks an opened file
 * against that schema, and hands out one DAO of each kind. Room's open delegate drives the flow.
 * It calls createAllTables on a fresh file. It runs the auto-migrations from createAutoMigrations
 * when the stored version is older than 14. It then calls onValidateSchema to compare every table
 * with the expected layout before the database is used. Each DAO is built lazily on this instance
 * and shares its connections, and the invalidation tracker watches the same thirteen table names
 * so observers of any DAO query are told when rows change.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.pellevan.backgammonplyground.data.sync.SyncDao
import com.pellevan.backgammonplyground.data.sync.SyncDao_Impl
import kotlin.reflect.KClass

/**
 * Concrete AppDatabase that Room instantiates. The table SQL in createAllTables, the expected
 * columns in onValidateSchema, the names in createInvalidationTracker and the list of
 * auto-migrations must all describe the same schema. Changing one without the others makes
 * validation fail when the database opens.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first matches() call and then reused, so every caller shares one MatchDao bound
   * to this database. Kotlin's lazy is synchronized by default, so two threads racing on the first
   * call still get the same instance.
   */
  private val _matchDao: Lazy<MatchDao> = lazy {
    MatchDao_Impl(this)
  }

  /**
   * Same lazy, single-instance rule as _matchDao; it is created only when positions() is first
   * called.
   */
  private val _positionDao: Lazy<PositionDao> = lazy {
    PositionDao_Impl(this)
  }

  /**
   * Created on the first sets() call and shared afterwards, like the other DAO holders.
   */
  private val _setDao: Lazy<SetDao> = lazy {
    SetDao_Impl(this)
  }

  /**
   * Lazily created SyncDao from the sync package, returned by sync(); it is bound to this database
   * like the others.
   */
  private val _syncDao: Lazy<SyncDao> = lazy {
    SyncDao_Impl(this)
  }

  /**
   * Supplies Room with the callbacks it uses while opening the file: creating, dropping,
   * validating and post-open setup. Room calls it once when the database is first opened, not per
   * query.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 14 is what Room compares with the file's user_version to decide between
    // creating, migrating or just opening. The first hash string is the identity that
    // createAllTables stores in room_master_table. Room checks that stored value on later opens,
    // so both must change together whenever the schema changes.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(14, "eaba87ba4ed2223ca9b67f44bee96071", "9f9cc6ccb6d1c1f4157ed6a4afe1f4db") {
      // Runs only on a database with no schema yet, or after a destructive reset. Every statement
      // uses IF NOT EXISTS, so a partly created file does not make it fail on tables that already
      // exist.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Columns added after the first schema carry SQL defaults (inStats 1, the other flags 0).
        // Rows inserted without them, for example by migration copies, still satisfy NOT NULL. The
        // validator expects exactly these defaults as text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `matches` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startedAt` INTEGER NOT NULL, `finishedAt` INTEGER, `length` INTEGER NOT NULL, `cpuLevel` TEXT NOT NULL, `useCube` INTEGER NOT NULL, `jacoby` INTEGER NOT NULL, `crawford` INTEGER NOT NULL, `humanScore` INTEGER NOT NULL, `cpuScore` INTEGER NOT NULL, `winner` INTEGER, `status` INTEGER NOT NULL, `games` INTEGER NOT NULL, `eloBefore` REAL, `eloAfter` REAL, `humanPerformance` TEXT, `cpuPerformance` TEXT, `inStats` INTEGER NOT NULL DEFAULT 1, `recordsCleared` INTEGER NOT NULL DEFAULT 0, `imported` INTEGER NOT NULL DEFAULT 0, `blundersBoth` INTEGER NOT NULL DEFAULT 0, `favourite` INTEGER NOT NULL DEFAULT 0)")
        // Games point to their match only through matchId. No foreign key is declared, so deleting
        // a match leaves its games unless a DAO removes them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `games` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `matchId` INTEGER NOT NULL, `number` INTEGER NOT NULL, `finishedAt` INTEGER NOT NULL, `winner` INTEGER NOT NULL, `winType` TEXT NOT NULL, `points` INTEGER NOT NULL, `summary` TEXT NOT NULL, `record` TEXT NOT NULL, `scoreBeforeHuman` INTEGER NOT NULL, `scoreBeforeCpu` INTEGER NOT NULL, `originalRecord` TEXT, `originalSummary` TEXT)")
        // Non-unique index so loading all games of one match does not scan the whole table;
        // several games per match are allowed.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_games_matchId` ON `games` (`matchId`)")
        // Keyed by slot rather than an autoincrement id, so writing the same slot again replaces
        // that slot's single row when the insert uses a replace strategy.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `current_match` (`slot` INTEGER NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`slot`))")
        // opponent and marked default to 0, so older blunder rows become unmarked non-opponent
        // entries when the columns appear.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `blunders` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `matchId` INTEGER NOT NULL, `gameNumber` INTEGER NOT NULL, `decisionIndex` INTEGER NOT NULL, `playedAt` INTEGER NOT NULL, `matchLength` INTEGER NOT NULL, `cpuLevel` TEXT NOT NULL, `error` REAL NOT NULL, `record` TEXT NOT NULL, `opponent` INTEGER NOT NULL DEFAULT 0, `marked` INTEGER NOT NULL DEFAULT 0)")
        // Unique over match, game and decision: a second blunder for the same decision fails or is
        // replaced depending on the DAO's conflict strategy, and never becomes a duplicate row.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_blunders_matchId_gameNumber_decisionIndex` ON `blunders` (`matchId`, `gameNumber`, `decisionIndex`)")
        // Quiz counters and lastNeutral default to 0 and labels has a literal default, so
        // positions saved before these columns existed stay readable. learnedAt, lastTrend,
        // analysis and the answer fields stay nullable.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `positions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `xgid` TEXT NOT NULL, `doubled` INTEGER NOT NULL, `beavers` INTEGER NOT NULL, `note` TEXT NOT NULL, `source` TEXT NOT NULL, `savedAt` INTEGER NOT NULL, `analysis` TEXT, `myAnswer` TEXT, `lastRight` INTEGER, `labels` TEXT NOT NULL DEFAULT '', `played` TEXT, `lastAnswer` TEXT, `quizRight` INTEGER NOT NULL DEFAULT 0, `quizWrong` INTEGER NOT NULL DEFAULT 0, `quizNeutral` INTEGER NOT NULL DEFAULT 0, `lastNeutral` INTEGER NOT NULL DEFAULT 0, `lastTrend` TEXT, `learnedAt` INTEGER)")
        // autoAdd defaults to 0; filter is nullable, so a category can exist without any filter
        // text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `sort` INTEGER NOT NULL, `filter` TEXT, `autoAdd` INTEGER NOT NULL DEFAULT 0)")
        // Join table between positions and categories. The composite primary key allows a position
        // to be linked to a given category only once.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `position_categories` (`positionId` INTEGER NOT NULL, `categoryId` INTEGER NOT NULL, PRIMARY KEY(`positionId`, `categoryId`))")
        // The primary key index starts with positionId, so lookups by categoryId alone could not
        // use it. This separate index serves category-first queries.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_position_categories_categoryId` ON `position_categories` (`categoryId`)")
        // Answer history per position, stored separately from the running counters in positions;
        // answer is the only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `quiz_answers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` INTEGER NOT NULL, `positionId` INTEGER NOT NULL, `verdict` TEXT NOT NULL, `error` REAL NOT NULL, `cube` INTEGER NOT NULL, `match` INTEGER NOT NULL, `answer` TEXT)")
        // Index on the answer time so range or ordered queries over when answers were given avoid
        // a full scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_quiz_answers_at` ON `quiz_answers` (`at`)")
        // Index on positionId for fetching or deleting the history of one position.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_quiz_answers_positionId` ON `quiz_answers` (`positionId`)")
        // Header row of a position set; its positions live in set_positions and refer back through
        // setId.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `position_sets` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `fromMatch` INTEGER NOT NULL, `bottomName` TEXT NOT NULL, `topName` TEXT NOT NULL, `matchLength` INTEGER NOT NULL)")
        // Unlike positions, lastNeutral here is NOT NULL with no SQL default, so every insert must
        // supply it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `set_positions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `setId` INTEGER NOT NULL, `number` INTEGER NOT NULL, `xgid` TEXT NOT NULL, `doubled` INTEGER NOT NULL, `beavers` INTEGER NOT NULL, `bottomDecides` INTEGER NOT NULL, `analysis` TEXT, `lastRight` INTEGER, `lastNeutral` INTEGER NOT NULL, `played` TEXT, `lastAnswer` TEXT)")
        // Index on setId so reading all positions of one set is an index lookup.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_set_positions_setId` ON `set_positions` (`setId`)")
        // Maps a local row, identified by kind and localId, to a uid. The composite primary key
        // gives each local row at most one uid per kind.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_rows` (`kind` TEXT NOT NULL, `localId` INTEGER NOT NULL, `uid` TEXT NOT NULL, PRIMARY KEY(`kind`, `localId`))")
        // Reverse lookup from (kind, uid) to the local row. It is not unique, so the schema itself
        // does not stop two local rows from sharing a uid.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_rows_kind_uid` ON `sync_rows` (`kind`, `uid`)")
        // One timestamp per kind, uid and field; the three-part key means a newer write for the
        // same field replaces rather than appends when the DAO inserts with replace.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_times` (`kind` TEXT NOT NULL, `uid` TEXT NOT NULL, `field` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`kind`, `uid`, `field`))")
        // Keyed by a plain integer id with no autoincrement, so the caller chooses the id for each
        // control row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_control` (`id` INTEGER NOT NULL, `quiet` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Room's own bookkeeping table, created here so the identity check on later opens has
        // somewhere to read from.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // A fixed primary key with INSERT OR REPLACE keeps exactly one identity row. The stored
        // string matches the first hash passed to RoomOpenDelegate above.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'eaba87ba4ed2223ca9b67f44bee96071')")
      }

      // Used when Room falls back to a destructive rebuild; it drops every entity table but leaves
      // room_master_table. No foreign keys are declared, so the order of the drops does not
      // matter.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `matches`")
        connection.execSQL("DROP TABLE IF EXISTS `games`")
        connection.execSQL("DROP TABLE IF EXISTS `current_match`")
        connection.execSQL("DROP TABLE IF EXISTS `blunders`")
        connection.execSQL("DROP TABLE IF EXISTS `positions`")
        connection.execSQL("DROP TABLE IF EXISTS `categories`")
        connection.execSQL("DROP TABLE IF EXISTS `position_categories`")
        connection.execSQL("DROP TABLE IF EXISTS `quiz_answers`")
        connection.execSQL("DROP TABLE IF EXISTS `position_sets`")
        connection.execSQL("DROP TABLE IF EXISTS `set_positions`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_rows`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_times`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_control`")
      }

      // Nothing extra happens after the tables are first created; any seeding would need to live
      // elsewhere.
      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      // Sets up Room's change-tracking state on each opened connection so later writes can notify
      // observers of the tables listed in createInvalidationTracker.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration and drops Room's FTS content-sync triggers, so a migration does
      // not trip over triggers referring to old table layouts.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      // No work after migrations; onValidateSchema still runs afterwards and decides whether the
      // migrated file is acceptable.
      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // For each table in turn, it builds the expected TableInfo, reads the actual one from the
      // file with TableInfo.read, and compares them. The first mismatch returns a failure whose
      // message lists both layouts, and Room then refuses to use the database. Later tables are
      // not checked once one fails.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // LinkedHashMap keeps the columns in declaration order, which makes the Expected part of a
        // failure message list them in the same order as the CREATE statement.
        val _columnsMatches: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The arguments are name, SQL type, not-null flag, position in the primary key (0 means
        // not part of it), SQL default text, and origin. Here id is NOT NULL and the only key
        // column, hence position 1.
        _columnsMatches.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("finishedAt", TableInfo.Column("finishedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("length", TableInfo.Column("length", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("cpuLevel", TableInfo.Column("cpuLevel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("useCube", TableInfo.Column("useCube", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("jacoby", TableInfo.Column("jacoby", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("crawford", TableInfo.Column("crawford", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("humanScore", TableInfo.Column("humanScore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("cpuScore", TableInfo.Column("cpuScore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("winner", TableInfo.Column("winner", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("status", TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("games", TableInfo.Column("games", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("eloBefore", TableInfo.Column("eloBefore", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("eloAfter", TableInfo.Column("eloAfter", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("humanPerformance", TableInfo.Column("humanPerformance", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("cpuPerformance", TableInfo.Column("cpuPerformance", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is compared as SQL text, so it must read exactly "1" as in the CREATE
        // statement. A migration that adds inStats with another default, or with none, fails here.
        _columnsMatches.put("inStats", TableInfo.Column("inStats", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("recordsCleared", TableInfo.Column("recordsCleared", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("imported", TableInfo.Column("imported", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("blundersBoth", TableInfo.Column("blundersBoth", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("favourite", TableInfo.Column("favourite", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // matches declares no foreign keys or indices, so both sets stay empty and the file must
        // not have extra indices on this table either, since TableInfo equality includes its
        // indices.
        val _foreignKeysMatches: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMatches: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMatches: TableInfo = TableInfo("matches", _columnsMatches, _foreignKeysMatches, _indicesMatches)
        // Reads what the file really contains for matches: columns, keys and indices taken from
        // SQLite's table metadata.
        val _existingMatches: TableInfo = TableInfo.read(connection, "matches")
        // Equality covers columns, foreign keys and indices, so a missing column, a changed
        // nullability or an extra index each yields a mismatch.
        if (!_infoMatches.equals(_existingMatches)) {
          // The message names the table and its entity class, then prints the expected and found
          // TableInfo one after the other so the difference can be read off directly.
          return RoomOpenDelegate.ValidationResult(false, """
              |matches(com.pellevan.backgammonplyground.data.MatchEntity).
              | Expected:
              |""".trimMargin() + _infoMatches + """
              |
              | Found:
              |""".trimMargin() + _existingMatches)
        }
        // Expected layout of games; finishedAt is NOT NULL here, unlike matches.finishedAt, which
        // is nullable.
        val _columnsGames: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsGames.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGames.put("matchId", TableInfo.Column("matchId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGames.put("number", TableInfo.Column("number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGames.put("finishedAt", TableInfo.Column("finishedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGames.put("winner", TableInfo.Column("winner", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGames.put("winType", TableInfo.Column("winType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGames.put("points", TableInfo.Column("points", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGames.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGames.put("record", TableInfo.Column("record", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGames.put("scoreBeforeHuman", TableInfo.Column("scoreBeforeHuman", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGames.put("scoreBeforeCpu", TableInfo.Column("scoreBeforeCpu", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGames.put("originalRecord", TableInfo.Column("originalRecord", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGames.put("originalSummary", TableInfo.Column("originalSummary", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGames: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGames: MutableSet<TableInfo.Index> = mutableSetOf()
        // Expected index on matchId: non-unique, one column, ascending, matching the CREATE INDEX
        // statement above.
        _indicesGames.add(TableInfo.Index("index_games_matchId", false, listOf("matchId"), listOf("ASC")))
        val _infoGames: TableInfo = TableInfo("games", _columnsGames, _foreignKeysGames, _indicesGames)
        val _existingGames: TableInfo = TableInfo.read(connection, "games")
        if (!_infoGames.equals(_existingGames)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |games(com.pellevan.backgammonplyground.data.GameEntity).
              | Expected:
              |""".trimMargin() + _infoGames + """
              |
              | Found:
              |""".trimMargin() + _existingGames)
        }
        // current_match has a single-column integer key named slot, so the key position for slot
        // is 1.
        val _columnsCurrentMatch: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCurrentMatch.put("slot", TableInfo.Column("slot", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCurrentMatch.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCurrentMatch: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCurrentMatch: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCurrentMatch: TableInfo = TableInfo("current_match", _columnsCurrentMatch, _foreignKeysCurrentMatch, _indicesCurrentMatch)
        val _existingCurrentMatch: TableInfo = TableInfo.read(connection, "current_match")
        if (!_infoCurrentMatch.equals(_existingCurrentMatch)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |current_match(com.pellevan.backgammonplyground.data.CurrentMatchEntity).
              | Expected:
              |""".trimMargin() + _infoCurrentMatch + """
              |
              | Found:
              |""".trimMargin() + _existingCurrentMatch)
        }
        // Expected layout of blunders, including the two defaulted flag columns at the end.
        val _columnsBlunders: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsBlunders.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBlunders.put("matchId", TableInfo.Column("matchId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBlunders.put("gameNumber", TableInfo.Column("gameNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBlunders.put("decisionIndex", TableInfo.Column("decisionIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBlunders.put("playedAt", TableInfo.Column("playedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBlunders.put("matchLength", TableInfo.Column("matchLength", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBlunders.put("cpuLevel", TableInfo.Column("cpuLevel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBlunders.put("error", TableInfo.Column("error", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBlunders.put("record", TableInfo.Column("record", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBlunders.put("opponent", TableInfo.Column("opponent", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsBlunders.put("marked", TableInfo.Column("marked", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBlunders: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBlunders: MutableSet<TableInfo.Index> = mutableSetOf()
        // Flagged unique with three ascending columns in the same order as the SQL index. Changing
        // that order in either place breaks validation.
        _indicesBlunders.add(TableInfo.Index("index_blunders_matchId_gameNumber_decisionIndex", true, listOf("matchId", "gameNumber", "decisionIndex"), listOf("ASC", "ASC", "ASC")))
        val _infoBlunders: TableInfo = TableInfo("blunders", _columnsBlunders, _foreignKeysBlunders, _indicesBlunders)
        val _existingBlunders: TableInfo = TableInfo.read(connection, "blunders")
        if (!_infoBlunders.equals(_existingBlunders)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |blunders(com.pellevan.backgammonplyground.data.BlunderEntity).
              | Expected:
              |""".trimMargin() + _infoBlunders + """
              |
              | Found:
              |""".trimMargin() + _existingBlunders)
        }
        // Expected layout of positions; the five defaulted columns must keep the exact default
        // texts used in the CREATE statement.
        val _columnsPositions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPositions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("xgid", TableInfo.Column("xgid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("doubled", TableInfo.Column("doubled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("beavers", TableInfo.Column("beavers", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("savedAt", TableInfo.Column("savedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("analysis", TableInfo.Column("analysis", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("myAnswer", TableInfo.Column("myAnswer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("lastRight", TableInfo.Column("lastRight", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is stored as the SQL literal including its quotes, matching the text that
        // follows DEFAULT in the CREATE statement.
        _columnsPositions.put("labels", TableInfo.Column("labels", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("played", TableInfo.Column("played", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("lastAnswer", TableInfo.Column("lastAnswer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("quizRight", TableInfo.Column("quizRight", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("quizWrong", TableInfo.Column("quizWrong", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("quizNeutral", TableInfo.Column("quizNeutral", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("lastNeutral", TableInfo.Column("lastNeutral", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("lastTrend", TableInfo.Column("lastTrend", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("learnedAt", TableInfo.Column("learnedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPositions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPositions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPositions: TableInfo = TableInfo("positions", _columnsPositions, _foreignKeysPositions, _indicesPositions)
        val _existingPositions: TableInfo = TableInfo.read(connection, "positions")
        if (!_infoPositions.equals(_existingPositions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |positions(com.pellevan.backgammonplyground.data.PositionEntity).
              | Expected:
              |""".trimMargin() + _infoPositions + """
              |
              | Found:
              |""".trimMargin() + _existingPositions)
        }
        // Expected layout of categories; autoAdd is the only column with a default.
        val _columnsCategories: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCategories.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("sort", TableInfo.Column("sort", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("filter", TableInfo.Column("filter", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("autoAdd", TableInfo.Column("autoAdd", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCategories: TableInfo = TableInfo("categories", _columnsCategories, _foreignKeysCategories, _indicesCategories)
        val _existingCategories: TableInfo = TableInfo.read(connection, "categories")
        if (!_infoCategories.equals(_existingCategories)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |categories(com.pellevan.backgammonplyground.data.CategoryEntity).
              | Expected:
              |""".trimMargin() + _infoCategories + """
              |
              | Found:
              |""".trimMargin() + _existingCategories)
        }
        // Composite key: positionId is key column 1 and categoryId is key column 2. Swapping them
        // here or in the PRIMARY KEY clause makes the comparison fail.
        val _columnsPositionCategories: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPositionCategories.put("positionId", TableInfo.Column("positionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositionCategories.put("categoryId", TableInfo.Column("categoryId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPositionCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPositionCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        // Only the categoryId index is listed; the composite primary key needs no separate entry.
        _indicesPositionCategories.add(TableInfo.Index("index_position_categories_categoryId", false, listOf("categoryId"), listOf("ASC")))
        val _infoPositionCategories: TableInfo = TableInfo("position_categories", _columnsPositionCategories, _foreignKeysPositionCategories, _indicesPositionCategories)
        val _existingPositionCategories: TableInfo = TableInfo.read(connection, "position_categories")
        if (!_infoPositionCategories.equals(_existingPositionCategories)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |position_categories(com.pellevan.backgammonplyground.data.PositionCategoryEntity).
              | Expected:
              |""".trimMargin() + _infoPositionCategories + """
              |
              | Found:
              |""".trimMargin() + _existingPositionCategories)
        }
        // Expected layout of quiz_answers; answer is the only column that may be null.
        val _columnsQuizAnswers: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsQuizAnswers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAnswers.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAnswers.put("positionId", TableInfo.Column("positionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAnswers.put("verdict", TableInfo.Column("verdict", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAnswers.put("error", TableInfo.Column("error", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAnswers.put("cube", TableInfo.Column("cube", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAnswers.put("match", TableInfo.Column("match", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAnswers.put("answer", TableInfo.Column("answer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQuizAnswers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuizAnswers: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both quiz_answers indices are expected; a file with only one of them fails validation.
        _indicesQuizAnswers.add(TableInfo.Index("index_quiz_answers_at", false, listOf("at"), listOf("ASC")))
        _indicesQuizAnswers.add(TableInfo.Index("index_quiz_answers_positionId", false, listOf("positionId"), listOf("ASC")))
        val _infoQuizAnswers: TableInfo = TableInfo("quiz_answers", _columnsQuizAnswers, _foreignKeysQuizAnswers, _indicesQuizAnswers)
        val _existingQuizAnswers: TableInfo = TableInfo.read(connection, "quiz_answers")
        if (!_infoQuizAnswers.equals(_existingQuizAnswers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |quiz_answers(com.pellevan.backgammonplyground.data.QuizAnswerEntity).
              | Expected:
              |""".trimMargin() + _infoQuizAnswers + """
              |
              | Found:
              |""".trimMargin() + _existingQuizAnswers)
        }
        // Expected layout of position_sets; every column is NOT NULL and has no default, so
        // inserts must supply all of them.
        val _columnsPositionSets: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPositionSets.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositionSets.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositionSets.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositionSets.put("fromMatch", TableInfo.Column("fromMatch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositionSets.put("bottomName", TableInfo.Column("bottomName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositionSets.put("topName", TableInfo.Column("topName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositionSets.put("matchLength", TableInfo.Column("matchLength", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPositionSets: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPositionSets: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPositionSets: TableInfo = TableInfo("position_sets", _columnsPositionSets, _foreignKeysPositionSets, _indicesPositionSets)
        val _existingPositionSets: TableInfo = TableInfo.read(connection, "position_sets")
        if (!_infoPositionSets.equals(_existingPositionSets)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |position_sets(com.pellevan.backgammonplyground.data.PositionSetEntity).
              | Expected:
              |""".trimMargin() + _infoPositionSets + """
              |
              | Found:
              |""".trimMargin() + _existingPositionSets)
        }
        // Expected layout of set_positions; lastNeutral is listed as not-null with no default,
        // unlike the column of the same name in positions, which defaults to 0.
        val _columnsSetPositions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSetPositions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetPositions.put("setId", TableInfo.Column("setId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetPositions.put("number", TableInfo.Column("number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetPositions.put("xgid", TableInfo.Column("xgid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetPositions.put("doubled", TableInfo.Column("doubled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetPositions.put("beavers", TableInfo.Column("beavers", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetPositions.put("bottomDecides", TableInfo.Column("bottomDecides", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetPositions.put("analysis", TableInfo.Column("analysis", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetPositions.put("lastRight", TableInfo.Column("lastRight", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetPositions.put("lastNeutral", TableInfo.Column("lastNeutral", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetPositions.put("played", TableInfo.Column("played", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetPositions.put("lastAnswer", TableInfo.Column("lastAnswer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSetPositions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSetPositions: MutableSet<TableInfo.Index> = mutableSetOf()
        // Single ascending non-unique index on setId, mirroring the CREATE INDEX statement.
        _indicesSetPositions.add(TableInfo.Index("index_set_positions_setId", false, listOf("setId"), listOf("ASC")))
        val _infoSetPositions: TableInfo = TableInfo("set_positions", _columnsSetPositions, _foreignKeysSetPositions, _indicesSetPositions)
        val _existingSetPositions: TableInfo = TableInfo.read(connection, "set_positions")
        if (!_infoSetPositions.equals(_existingSetPositions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |set_positions(com.pellevan.backgammonplyground.data.SetPositionEntity).
              | Expected:
              |""".trimMargin() + _infoSetPositions + """
              |
              | Found:
              |""".trimMargin() + _existingSetPositions)
        }
        // kind and localId form the primary key in that order (positions 1 and 2), and uid is a
        // plain not-null column.
        val _columnsSyncRows: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSyncRows.put("kind", TableInfo.Column("kind", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncRows.put("localId", TableInfo.Column("localId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncRows.put("uid", TableInfo.Column("uid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncRows: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncRows: MutableSet<TableInfo.Index> = mutableSetOf()
        // Two-column index in the order kind then uid, both ascending; the column order must match
        // the SQL index exactly.
        _indicesSyncRows.add(TableInfo.Index("index_sync_rows_kind_uid", false, listOf("kind", "uid"), listOf("ASC", "ASC")))
        val _infoSyncRows: TableInfo = TableInfo("sync_rows", _columnsSyncRows, _foreignKeysSyncRows, _indicesSyncRows)
        val _existingSyncRows: TableInfo = TableInfo.read(connection, "sync_rows")
        if (!_infoSyncRows.equals(_existingSyncRows)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_rows(com.pellevan.backgammonplyground.data.sync.SyncRowEntity).
              | Expected:
              |""".trimMargin() + _infoSyncRows + """
              |
              | Found:
              |""".trimMargin() + _existingSyncRows)
        }
        // Three-column primary key in the order kind, uid, field (positions 1 to 3); at is the
        // only non-key column.
        val _columnsSyncTimes: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSyncTimes.put("kind", TableInfo.Column("kind", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncTimes.put("uid", TableInfo.Column("uid", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncTimes.put("field", TableInfo.Column("field", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncTimes.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncTimes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncTimes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncTimes: TableInfo = TableInfo("sync_times", _columnsSyncTimes, _foreignKeysSyncTimes, _indicesSyncTimes)
        val _existingSyncTimes: TableInfo = TableInfo.read(connection, "sync_times")
        if (!_infoSyncTimes.equals(_existingSyncTimes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_times(com.pellevan.backgammonplyground.data.sync.SyncTimeEntity).
              | Expected:
              |""".trimMargin() + _infoSyncTimes + """
              |
              | Found:
              |""".trimMargin() + _existingSyncTimes)
        }
        // sync_control has an integer key id and a not-null quiet flag with no default.
        val _columnsSyncControl: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSyncControl.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncControl.put("quiet", TableInfo.Column("quiet", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncControl: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncControl: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncControl: TableInfo = TableInfo("sync_control", _columnsSyncControl, _foreignKeysSyncControl, _indicesSyncControl)
        val _existingSyncControl: TableInfo = TableInfo.read(connection, "sync_control")
        if (!_infoSyncControl.equals(_existingSyncControl)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_control(com.pellevan.backgammonplyground.data.sync.SyncControlEntity).
              | Expected:
              |""".trimMargin() + _infoSyncControl + """
              |
              | Found:
              |""".trimMargin() + _existingSyncControl)
        }
        // Reached only when all thirteen tables matched; null means there is no error message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Lists every table whose writes should notify observers. A table left out here would change
   * without refreshing queries that read it.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty: the schema has no FTS shadow tables and no views, so each name maps
    // only to itself.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "matches", "games", "current_match", "blunders", "positions", "categories", "position_categories", "quiz_answers", "position_sets", "set_positions", "sync_rows", "sync_times", "sync_control")
  }

  /**
   * For each DAO, reports which type-converter classes it needs so Room can check they were
   * registered before the DAO is used.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MatchDao::class, MatchDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PositionDao::class, PositionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SetDao::class, SetDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncDao::class, SyncDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because none of the auto-migrations below needs a spec instance; the spec
   * map handed to createAutoMigrations is therefore empty as well.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Room chains these steps by their start and end versions. A file at version 5, for example,
   * runs 5_6, 6_7, 7_8, 8_13 and 13_14 in that order. Versions 9 to 12 appear only inside the
   * single 8_13 step, so no entry here starts from them. The autoMigrationSpecs map is not read
   * because no step needs one.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    _autoMigrations.add(AppDatabase_AutoMigration_1_2_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_2_3_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_3_4_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_4_5_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_5_6_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_6_7_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_7_8_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_8_13_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_13_14_Impl())
    return _autoMigrations
  }

  /**
   * Returns the shared MatchDao, creating it on the first call.
   */
  public override fun matches(): MatchDao = _matchDao.value

  /**
   * Returns the shared PositionDao, creating it on the first call.
   */
  public override fun positions(): PositionDao = _positionDao.value

  /**
   * Returns the shared SetDao, creating it on the first call.
   */
  public override fun sets(): SetDao = _setDao.value

  /**
   * Returns the shared SyncDao, creating it on the first call.
   */
  public override fun sync(): SyncDao = _syncDao.value
}
