/*
 * Implements SyncDao on the Room database in Room's generated form, for the sync layer's
 * bookkeeping tables (sync_rows, sync_times, sync_control) and the app's own tables. Inserts use
 * the conflict strategies of the DAO's annotations: ABORT for new rows, IGNORE for blunders and
 * category links, REPLACE for the bookkeeping rows. Writes run in a writable connection and a
 * transaction, reads in a read-only one, and the four @Transaction defaults run their interface
 * bodies inside one transaction.
 */
package com.pellevan.backgammonplyground.data.sync

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pellevan.backgammonplyground.data.BlunderEntity
import com.pellevan.backgammonplyground.data.CategoryEntity
import com.pellevan.backgammonplyground.data.GameEntity
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.data.PositionCategoryEntity
import com.pellevan.backgammonplyground.data.PositionEntity
import com.pellevan.backgammonplyground.data.PositionSetEntity
import com.pellevan.backgammonplyground.data.QuizAnswerEntity
import com.pellevan.backgammonplyground.data.SetPositionEntity
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SyncDao_Impl(
  __db: RoomDatabase,
) : SyncDao {
  /**
   * The database passed to the constructor. Every method hands it to performSuspending or
   * performInTransactionSuspending, which supply the connection each statement is prepared on, so
   * no method here opens a connection of its own.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapters, one per entity type, are built once in init and shared by every call. Each
   * pairs a fixed INSERT text with a bind routine, so an insert call supplies only the connection
   * and the entity.
   */
  private val __insertAdapterOfMatchEntity: EntityInsertAdapter<MatchEntity>

  private val __insertAdapterOfGameEntity: EntityInsertAdapter<GameEntity>

  private val __insertAdapterOfBlunderEntity: EntityInsertAdapter<BlunderEntity>

  private val __insertAdapterOfCategoryEntity: EntityInsertAdapter<CategoryEntity>

  private val __insertAdapterOfPositionEntity: EntityInsertAdapter<PositionEntity>

  private val __insertAdapterOfPositionSetEntity: EntityInsertAdapter<PositionSetEntity>

  private val __insertAdapterOfSetPositionEntity: EntityInsertAdapter<SetPositionEntity>

  private val __insertAdapterOfQuizAnswerEntity: EntityInsertAdapter<QuizAnswerEntity>

  private val __insertAdapterOfPositionCategoryEntity: EntityInsertAdapter<PositionCategoryEntity>

  /**
   * Both bookkeeping adapters use OR REPLACE, which turns putRow and putTime into upserts: a row
   * that clashes on a key of sync_rows or sync_times replaces the stored row instead of failing
   * the call.
   */
  private val __insertAdapterOfSyncRowEntity: EntityInsertAdapter<SyncRowEntity>

  private val __insertAdapterOfSyncTimeEntity: EntityInsertAdapter<SyncTimeEntity>

  /**
   * Only these seven entity types have update adapters. Quiz answers, links and bookkeeping rows
   * change here only through inserts, deletes and the targeted UPDATE statements further down,
   * such as moveAnswers, renameRows and drop.
   */
  private val __updateAdapterOfMatchEntity: EntityDeleteOrUpdateAdapter<MatchEntity>

  private val __updateAdapterOfGameEntity: EntityDeleteOrUpdateAdapter<GameEntity>

  private val __updateAdapterOfBlunderEntity: EntityDeleteOrUpdateAdapter<BlunderEntity>

  private val __updateAdapterOfCategoryEntity: EntityDeleteOrUpdateAdapter<CategoryEntity>

  private val __updateAdapterOfPositionEntity: EntityDeleteOrUpdateAdapter<PositionEntity>

  private val __updateAdapterOfPositionSetEntity: EntityDeleteOrUpdateAdapter<PositionSetEntity>

  private val __updateAdapterOfSetPositionEntity: EntityDeleteOrUpdateAdapter<SetPositionEntity>

  /**
   * Every adapter is assigned here exactly once, after __db, so all vals are set before any method
   * can run. The anonymous adapter objects hold no fields of their own, only their query text and
   * bind routine.
   */
  init {
    // The constructor parameter has the same name as the field, so the explicit this is what
    // assigns the field instead of assigning the parameter to itself.
    this.__db = __db
    // Writes one MatchEntity as a new row of the matches table and aborts on any constraint
    // conflict. Room's insert adapter takes the statement text from createQuery, then calls bind to
    // fill its 22 positional parameters from the entity, and then runs it. Because of this, the
    // column list and the bind indexes must stay in the same order. Booleans are stored as 1 or 0,
    // and nullable fields are stored as SQL NULL.
    this.__insertAdapterOfMatchEntity = object : EntityInsertAdapter<MatchEntity>() {
      /**
       * With OR ABORT, a conflict such as a duplicate id stops this statement, undoes its own changes
       * and raises an error.
       */
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `matches` (`id`,`startedAt`,`finishedAt`,`length`,`cpuLevel`,`useCube`,`jacoby`,`crawford`,`humanScore`,`cpuScore`,`winner`,`status`,`games`,`eloBefore`,`eloAfter`,`humanPerformance`,`cpuPerformance`,`inStats`,`recordsCleared`,`imported`,`blundersBoth`,`favourite`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Int properties such as length, the two scores, status and games are widened with toLong,
      // because the statement binds whole numbers only as long. The readers below narrow them back
      // with toInt.
      protected override fun bind(statement: SQLiteStatement, entity: MatchEntity) {
        // Index 1 feeds nullif, which turns an id of 0 into NULL so SQLite assigns a new key when id
        // is the integer primary key. For example, id 0 yields a fresh id, while id 7 is stored as 7.
        statement.bindLong(1, entity.id)
        // startedAt is a non-null Long, so it binds directly at 2 with no NULL branch and no
        // widening.
        statement.bindLong(2, entity.startedAt)
        // An unfinished match has a null finishedAt and stores NULL at placeholder 3, while a
        // value of 1700 is stored as 1700. The readers turn that NULL back into null.
        val _tmpFinishedAt: Long? = entity.finishedAt
        if (_tmpFinishedAt == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpFinishedAt)
        }
        statement.bindLong(4, entity.length.toLong())
        // cpuLevel is non-null text and binds as given at 5, with no NULL branch.
        statement.bindText(5, entity.cpuLevel)
        // A true value binds 1 and a false value binds 0, and every boolean below uses the same
        // mapping.
        val _tmp: Int = if (entity.useCube) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.jacoby) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.crawford) 1 else 0
        statement.bindLong(8, _tmp_2.toLong())
        statement.bindLong(9, entity.humanScore.toLong())
        statement.bindLong(10, entity.cpuScore.toLong())
        // winner is an optional Int: null binds NULL at 11, and a value such as 1 is widened and
        // bound as the long 1.
        val _tmpWinner: Int? = entity.winner
        if (_tmpWinner == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpWinner.toLong())
        }
        statement.bindLong(12, entity.status.toLong())
        statement.bindLong(13, entity.games.toLong())
        // The two Elo values are Doubles bound through bindDouble. They are stored as floating
        // point and read back with getDouble unchanged, or as NULL when absent.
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
        // Placeholders 18 to 22 are the five trailing flags, each bound as 1 or 0. For example,
        // inStats true and favourite false bind 1 at 18 and 0 at 22.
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
    // Inserts one GameEntity into the games table using 13 positional parameters. bind fills them
    // in the same order as the column list, and a constraint conflict aborts the statement and
    // raises an error.
    this.__insertAdapterOfGameEntity = object : EntityInsertAdapter<GameEntity>() {
      /**
       * An id of 0 becomes NULL through nullif, so SQLite assigns the key when id is the integer
       * primary key, and any other id is stored as given.
       */
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `games` (`id`,`matchId`,`number`,`finishedAt`,`winner`,`winType`,`points`,`summary`,`record`,`scoreBeforeHuman`,`scoreBeforeCpu`,`originalRecord`,`originalSummary`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      // Unlike in matches, finishedAt and winner are non-null for games and bind directly. number,
      // winner, points and the two before-scores are Ints widened with toLong, while id, matchId
      // and finishedAt are already Longs.
      protected override fun bind(statement: SQLiteStatement, entity: GameEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.matchId)
        statement.bindLong(3, entity.number.toLong())
        // finishedAt is a Long here and needs no toLong, while number just above is an Int and
        // does.
        statement.bindLong(4, entity.finishedAt)
        statement.bindLong(5, entity.winner.toLong())
        statement.bindText(6, entity.winType)
        statement.bindLong(7, entity.points.toLong())
        statement.bindText(8, entity.summary)
        statement.bindText(9, entity.record)
        statement.bindLong(10, entity.scoreBeforeHuman.toLong())
        statement.bindLong(11, entity.scoreBeforeCpu.toLong())
        // Only the two original fields may be null, and when absent they bind NULL instead of text.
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
    // Inserts one BlunderEntity into the blunders table. OR IGNORE skips a row that breaks a UNIQUE
    // or primary key constraint, so the existing row stays untouched and the call still succeeds
    // without an error.
    this.__insertAdapterOfBlunderEntity = object : EntityInsertAdapter<BlunderEntity>() {
      // With OR IGNORE, inserting a blunder whose nonzero id already exists leaves every stored
      // field of that row as it was. New values for an existing blunder therefore have to go
      // through the update adapter.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `blunders` (`id`,`matchId`,`gameNumber`,`decisionIndex`,`playedAt`,`matchLength`,`cpuLevel`,`error`,`record`,`opponent`,`marked`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BlunderEntity) {
        // An id of 0 is turned into NULL by nullif, which lets SQLite pick the key when id is the
        // integer primary key.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.matchId)
        // gameNumber, decisionIndex and matchLength are Ints widened with toLong. matchId and
        // playedAt are Longs and bind directly at 2 and 5.
        statement.bindLong(3, entity.gameNumber.toLong())
        statement.bindLong(4, entity.decisionIndex.toLong())
        statement.bindLong(5, entity.playedAt)
        statement.bindLong(6, entity.matchLength.toLong())
        statement.bindText(7, entity.cpuLevel)
        // error is a Float widened to a double for storage. The readers narrow it back with
        // toFloat, which returns the original Float because widening a Float to a Double is exact.
        statement.bindDouble(8, entity.error.toDouble())
        statement.bindText(9, entity.record)
        val _tmp: Int = if (entity.opponent) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmp_1: Int = if (entity.marked) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
      }
    }
    // Binds a CategoryEntity into one INSERT on categories. As with the other inserts, an id of 0
    // becomes NULL through nullif and a constraint conflict aborts.
    this.__insertAdapterOfCategoryEntity = object : EntityInsertAdapter<CategoryEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `categories` (`id`,`name`,`sort`,`filter`,`autoAdd`) VALUES (nullif(?, 0),?,?,?,?)"

      // name always binds text and sort is an Int widened to long, so of the five placeholders
      // only filter can receive NULL.
      protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.sort.toLong())
        // A missing filter is stored as NULL, and autoAdd is stored as 1 or 0.
        val _tmpFilter: String? = entity.filter
        if (_tmpFilter == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpFilter)
        }
        val _tmp: Int = if (entity.autoAdd) 1 else 0
        statement.bindLong(5, _tmp.toLong())
      }
    }
    // Binds one PositionEntity to a single INSERT on the positions table: Room calls createQuery
    // for the SQL and bind once per entity to fill its nineteen placeholders. Placeholder numbers
    // in bind follow the column list in the query, so adding or moving a column means changing both
    // together.
    this.__insertAdapterOfPositionEntity = object : EntityInsertAdapter<PositionEntity>() {
      /**
       * OR ABORT makes a constraint conflict, such as a duplicate id, fail the statement instead of
       * replacing the row. nullif(?, 0) turns an id of 0 into NULL so the key is left to the database,
       * while any other id is inserted as given.
       */
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `positions` (`id`,`xgid`,`doubled`,`beavers`,`note`,`source`,`savedAt`,`analysis`,`myAnswer`,`lastRight`,`labels`,`played`,`lastAnswer`,`quizRight`,`quizWrong`,`quizNeutral`,`lastNeutral`,`lastTrend`,`learnedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder numbers follow the column list, for example savedAt at 7, labels at 11 and
      // learnedAt at 19. A maintainer adding a column must insert its bind at the matching number
      // and renumber everything after it.
      protected override fun bind(statement: SQLiteStatement, entity: PositionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.xgid)
        // Booleans are stored as 1 or 0; for example, doubled set to true binds 1.
        val _tmp: Int = if (entity.doubled) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        val _tmp_1: Int = if (entity.beavers) 1 else 0
        statement.bindLong(4, _tmp_1.toLong())
        statement.bindText(5, entity.note)
        statement.bindText(6, entity.source)
        // savedAt is a Long and binds at 7 without widening, unlike the Int quiz counters further
        // down.
        statement.bindLong(7, entity.savedAt)
        val _tmpAnalysis: String? = entity.analysis
        // Nullable text fields bind SQL NULL when unset rather than an empty string.
        if (_tmpAnalysis == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAnalysis)
        }
        val _tmpMyAnswer: String? = entity.myAnswer
        if (_tmpMyAnswer == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpMyAnswer)
        }
        // lastRight keeps three states: null binds NULL, true binds 1 and false binds 0.
        val _tmpLastRight: Int? = entity.lastRight?.let { if (it) 1 else 0 }
        if (_tmpLastRight == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpLastRight.toLong())
        }
        statement.bindText(11, entity.labels)
        val _tmpPlayed: String? = entity.played
        if (_tmpPlayed == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpPlayed)
        }
        val _tmpLastAnswer: String? = entity.lastAnswer
        if (_tmpLastAnswer == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpLastAnswer)
        }
        // The three counters are Ints widened with toLong and bind at 14, 15 and 16 in the order
        // right, wrong, neutral, which is also their order in the column list.
        statement.bindLong(14, entity.quizRight.toLong())
        statement.bindLong(15, entity.quizWrong.toLong())
        statement.bindLong(16, entity.quizNeutral.toLong())
        val _tmp_2: Int = if (entity.lastNeutral) 1 else 0
        statement.bindLong(17, _tmp_2.toLong())
        val _tmpLastTrend: String? = entity.lastTrend
        if (_tmpLastTrend == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpLastTrend)
        }
        val _tmpLearnedAt: Long? = entity.learnedAt
        if (_tmpLearnedAt == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpLearnedAt)
        }
      }
    }
    // Inserts one PositionSetEntity into position_sets through seven placeholders. An id of 0
    // becomes NULL through nullif so the key is left to the database, any other id is stored as
    // given, and a constraint clash aborts the statement with an error.
    this.__insertAdapterOfPositionSetEntity = object : EntityInsertAdapter<PositionSetEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `position_sets` (`id`,`name`,`createdAt`,`fromMatch`,`bottomName`,`topName`,`matchLength`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // No property of a position set is nullable, so every placeholder receives a value:
      // fromMatch as 1 or 0, the two names as text and matchLength widened to long. They follow
      // the query's column order, for example bottomName at 5 and topName at 6.
      protected override fun bind(statement: SQLiteStatement, entity: PositionSetEntity) {
        // id binds at 1 and feeds nullif, so a position set with id 0 gets a generated key, while
        // one with id 12 is stored as 12.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.createdAt)
        val _tmp: Int = if (entity.fromMatch) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindText(5, entity.bottomName)
        statement.bindText(6, entity.topName)
        statement.bindLong(7, entity.matchLength.toLong())
      }
    }
    // Inserts one SetPositionEntity into set_positions through twelve placeholders. It uses the
    // same nullif handling of an id of 0 and the same OR ABORT on a constraint clash as the
    // position set adapter above.
    this.__insertAdapterOfSetPositionEntity = object : EntityInsertAdapter<SetPositionEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `set_positions` (`id`,`setId`,`number`,`xgid`,`doubled`,`beavers`,`bottomDecides`,`analysis`,`lastRight`,`lastNeutral`,`played`,`lastAnswer`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // setId and number tie the row to its set and its place in it. doubled, beavers,
      // bottomDecides and lastNeutral always bind 1 or 0, and analysis, played and lastAnswer bind
      // NULL when absent.
      protected override fun bind(statement: SQLiteStatement, entity: SetPositionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.setId)
        statement.bindLong(3, entity.number.toLong())
        // xgid is non-null text and binds at 4, after the id, setId and number.
        statement.bindText(4, entity.xgid)
        val _tmp: Int = if (entity.doubled) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmp_1: Int = if (entity.beavers) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.bottomDecides) 1 else 0
        statement.bindLong(7, _tmp_2.toLong())
        val _tmpAnalysis: String? = entity.analysis
        if (_tmpAnalysis == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAnalysis)
        }
        val _tmpLastRight: Boolean? = entity.lastRight
        // The nested if keeps three states: null binds NULL, true binds 1 and false binds 0. A
        // stored 0 therefore stays distinct from an unset lastRight, and the readers rebuild the
        // same three states.
        val _tmp_3: Int? = if (_tmpLastRight == null) null else if (_tmpLastRight) 1 else 0
        if (_tmp_3 == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmp_3.toLong())
        }
        val _tmp_4: Int = if (entity.lastNeutral) 1 else 0
        statement.bindLong(10, _tmp_4.toLong())
        val _tmpPlayed: String? = entity.played
        if (_tmpPlayed == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpPlayed)
        }
        val _tmpLastAnswer: String? = entity.lastAnswer
        if (_tmpLastAnswer == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpLastAnswer)
        }
      }
    }
    // Inserts QuizAnswerEntity values into quiz_answers. A clash on a unique key aborts the
    // statement with an error, rather than replacing or skipping the row.
    this.__insertAdapterOfQuizAnswerEntity = object : EntityInsertAdapter<QuizAnswerEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL so the database assigns a new one
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `quiz_answers` (`id`,`at`,`positionId`,`verdict`,`error`,`cube`,`match`,`answer`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: QuizAnswerEntity) {
        // Any nonzero id is written exactly as given.
        statement.bindLong(1, entity.id)
        // at and positionId are Longs and bind directly at 2 and 3, while verdict is non-null text
        // at 4.
        statement.bindLong(2, entity.at)
        statement.bindLong(3, entity.positionId)
        statement.bindText(4, entity.verdict)
        statement.bindDouble(5, entity.error.toDouble())
        // cube and match are stored as 1 for true and 0 for false.
        val _tmp: Long = if (entity.cube) 1L else 0L
        statement.bindLong(6, _tmp)
        val _tmp_1: Long = if (entity.match) 1L else 0L
        statement.bindLong(7, _tmp_1)
        // A null answer is written as SQL NULL rather than as text.
        val _tmpAnswer: String? = entity.answer
        if (_tmpAnswer == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAnswer)
        }
      }
    }
    // Links a position to a category in position_categories. A pair that clashes with an existing
    // row on a unique key is skipped, which leaves the existing row in place and raises no error.
    this.__insertAdapterOfPositionCategoryEntity = object : EntityInsertAdapter<PositionCategoryEntity>() {
      // There is no id column and no nullif. The row is exactly the pair of positionId and
      // categoryId, bound as given.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `position_categories` (`positionId`,`categoryId`) VALUES (?,?)"

      // positionId binds at 1 and categoryId at 2, following the column list. Swapping them would
      // silently link the wrong rows.
      protected override fun bind(statement: SQLiteStatement, entity: PositionCategoryEntity) {
        statement.bindLong(1, entity.positionId)
        statement.bindLong(2, entity.categoryId)
      }
    }
    // Inserts SyncRowEntity values into sync_rows. A row that clashes with an existing one on a
    // unique or primary key replaces the old row.
    this.__insertAdapterOfSyncRowEntity = object : EntityInsertAdapter<SyncRowEntity>() {
      // No nullif is used here, so a localId of 0 is stored as 0 rather than replaced with a
      // generated key.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `sync_rows` (`kind`,`localId`,`uid`) VALUES (?,?,?)"

      /**
       * Placeholder indexes start at 1 and follow the column list in createQuery.
       */
      protected override fun bind(statement: SQLiteStatement, entity: SyncRowEntity) {
        // kind and uid bind as text and localId as a long, at 1 to 3.
        statement.bindText(1, entity.kind)
        statement.bindLong(2, entity.localId)
        statement.bindText(3, entity.uid)
      }
    }
    // Inserts SyncTimeEntity values into sync_times. A row that clashes on a unique or primary key
    // replaces the existing row.
    this.__insertAdapterOfSyncTimeEntity = object : EntityInsertAdapter<SyncTimeEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `sync_times` (`kind`,`uid`,`field`,`at`) VALUES (?,?,?,?)"

      /**
       * Placeholders are 1-based and follow createQuery's order: kind, uid and field as text, then at
       * as a long.
       */
      protected override fun bind(statement: SQLiteStatement, entity: SyncTimeEntity) {
        statement.bindText(1, entity.kind)
        statement.bindText(2, entity.uid)
        statement.bindText(3, entity.field)
        statement.bindLong(4, entity.at)
      }
    }
    // Writes a changed MatchEntity back over its row in matches, finding the row by id. bind fills
    // all 23 placeholders in createQuery's order: first the 22 SET columns, then the id again for
    // the WHERE clause. Adding or reordering a column therefore means changing both the query and
    // the indexes here. If no row has that id, nothing changes, and a constraint clash aborts the
    // statement.
    this.__updateAdapterOfMatchEntity = object : EntityDeleteOrUpdateAdapter<MatchEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `matches` SET `id` = ?,`startedAt` = ?,`finishedAt` = ?,`length` = ?,`cpuLevel` = ?,`useCube` = ?,`jacoby` = ?,`crawford` = ?,`humanScore` = ?,`cpuScore` = ?,`winner` = ?,`status` = ?,`games` = ?,`eloBefore` = ?,`eloAfter` = ?,`humanPerformance` = ?,`cpuPerformance` = ?,`inStats` = ?,`recordsCleared` = ?,`imported` = ?,`blundersBoth` = ?,`favourite` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MatchEntity) {
        // Setting id to its own value leaves the key unchanged. The same id is bound again at
        // placeholder 23.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.startedAt)
        // A null finishedAt, winner, Elo value or performance string becomes SQL NULL. Each is read
        // once into a local, so the null check and the bind see the same value.
        val _tmpFinishedAt: Long? = entity.finishedAt
        if (_tmpFinishedAt == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpFinishedAt)
        }
        // Int fields such as length, the scores, status and games are widened with toLong for
        // bindLong.
        statement.bindLong(4, entity.length.toLong())
        statement.bindText(5, entity.cpuLevel)
        // This boolean, and those at placeholders 18 to 22, are stored as 1 for true and 0 for false.
        val _tmp: Long = if (entity.useCube) 1L else 0L
        statement.bindLong(6, _tmp)
        val _tmp_1: Long = if (entity.jacoby) 1L else 0L
        statement.bindLong(7, _tmp_1)
        val _tmp_2: Long = if (entity.crawford) 1L else 0L
        statement.bindLong(8, _tmp_2)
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
        val _tmp_3: Long = if (entity.inStats) 1L else 0L
        statement.bindLong(18, _tmp_3)
        val _tmp_4: Long = if (entity.recordsCleared) 1L else 0L
        statement.bindLong(19, _tmp_4)
        val _tmp_5: Long = if (entity.imported) 1L else 0L
        statement.bindLong(20, _tmp_5)
        val _tmp_6: Long = if (entity.blundersBoth) 1L else 0L
        statement.bindLong(21, _tmp_6)
        val _tmp_7: Long = if (entity.favourite) 1L else 0L
        statement.bindLong(22, _tmp_7)
        statement.bindLong(23, entity.id)
      }
    }
    // Overwrites a games row with the fields of a GameEntity, finding the row by id. The id fills
    // both the first SET placeholder and the fourteenth, which feeds the WHERE clause. A constraint
    // clash aborts the update, and an id with no row changes nothing.
    this.__updateAdapterOfGameEntity = object : EntityDeleteOrUpdateAdapter<GameEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `games` SET `id` = ?,`matchId` = ?,`number` = ?,`finishedAt` = ?,`winner` = ?,`winType` = ?,`points` = ?,`summary` = ?,`record` = ?,`scoreBeforeHuman` = ?,`scoreBeforeCpu` = ?,`originalRecord` = ?,`originalSummary` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GameEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.matchId)
        // number, winner, points and both before-scores are Ints widened to Long.
        statement.bindLong(3, entity.number.toLong())
        statement.bindLong(4, entity.finishedAt)
        statement.bindLong(5, entity.winner.toLong())
        statement.bindText(6, entity.winType)
        statement.bindLong(7, entity.points.toLong())
        statement.bindText(8, entity.summary)
        statement.bindText(9, entity.record)
        statement.bindLong(10, entity.scoreBeforeHuman.toLong())
        statement.bindLong(11, entity.scoreBeforeCpu.toLong())
        // Only originalRecord and originalSummary may be null, and a null is written as SQL NULL.
        // summary and record are always bound as text.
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
        statement.bindLong(14, entity.id)
      }
    }
    // Rewrites a blunders row from a BlunderEntity, selected by id. Placeholder 12 repeats the id
    // for the WHERE clause, so the SET list and the bind indexes must stay in step. An unknown id
    // updates nothing, and a constraint clash aborts.
    this.__updateAdapterOfBlunderEntity = object : EntityDeleteOrUpdateAdapter<BlunderEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `blunders` SET `id` = ?,`matchId` = ?,`gameNumber` = ?,`decisionIndex` = ?,`playedAt` = ?,`matchLength` = ?,`cpuLevel` = ?,`error` = ?,`record` = ?,`opponent` = ?,`marked` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: BlunderEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.matchId)
        statement.bindLong(3, entity.gameNumber.toLong())
        statement.bindLong(4, entity.decisionIndex.toLong())
        statement.bindLong(5, entity.playedAt)
        statement.bindLong(6, entity.matchLength.toLong())
        statement.bindText(7, entity.cpuLevel)
        // error, a Float, is widened to a double, as the Int columns are widened with toLong.
        statement.bindDouble(8, entity.error.toDouble())
        statement.bindText(9, entity.record)
        // opponent and marked are stored as 1 or 0.
        val _tmp: Long = if (entity.opponent) 1L else 0L
        statement.bindLong(10, _tmp)
        val _tmp_1: Long = if (entity.marked) 1L else 0L
        statement.bindLong(11, _tmp_1)
        statement.bindLong(12, entity.id)
      }
    }
    // Updates a categories row from a CategoryEntity, finding it by the id bound at placeholder 6.
    // An id with no row leaves the table unchanged, and a constraint clash aborts.
    this.__updateAdapterOfCategoryEntity = object : EntityDeleteOrUpdateAdapter<CategoryEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `categories` SET `id` = ?,`name` = ?,`sort` = ?,`filter` = ?,`autoAdd` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.sort.toLong())
        // A null filter is stored as SQL NULL, and autoAdd is stored as 1 or 0.
        val _tmpFilter: String? = entity.filter
        if (_tmpFilter == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpFilter)
        }
        val _tmp: Long = if (entity.autoAdd) 1L else 0L
        statement.bindLong(5, _tmp)
        statement.bindLong(6, entity.id)
      }
    }
    // Writes a PositionEntity back over its row in positions, finding the row by id. bind fills the
    // 19 SET columns in createQuery's order, then binds the id again at placeholder 20 for the
    // WHERE clause. Any column added to the query needs a matching bind at the same index, or every
    // later value shifts by one. An id with no row changes nothing, and a constraint clash aborts
    // the update.
    this.__updateAdapterOfPositionEntity = object : EntityDeleteOrUpdateAdapter<PositionEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `positions` SET `id` = ?,`xgid` = ?,`doubled` = ?,`beavers` = ?,`note` = ?,`source` = ?,`savedAt` = ?,`analysis` = ?,`myAnswer` = ?,`lastRight` = ?,`labels` = ?,`played` = ?,`lastAnswer` = ?,`quizRight` = ?,`quizWrong` = ?,`quizNeutral` = ?,`lastNeutral` = ?,`lastTrend` = ?,`learnedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PositionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.xgid)
        // doubled and beavers are stored as 1 or 0.
        val _tmp: Long = if (entity.doubled) 1L else 0L
        statement.bindLong(3, _tmp)
        val _tmp_1: Long = if (entity.beavers) 1L else 0L
        statement.bindLong(4, _tmp_1)
        statement.bindText(5, entity.note)
        statement.bindText(6, entity.source)
        statement.bindLong(7, entity.savedAt)
        // analysis, myAnswer, played, lastAnswer, lastTrend and learnedAt may be null, and a null is
        // written as SQL NULL. xgid, note, source and labels are always bound as text.
        val _tmpAnalysis: String? = entity.analysis
        if (_tmpAnalysis == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAnalysis)
        }
        val _tmpMyAnswer: String? = entity.myAnswer
        if (_tmpMyAnswer == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpMyAnswer)
        }
        // A nullable boolean is stored as NULL, 1 or 0
        val _tmpLastRight: Boolean? = entity.lastRight
        // For example, false binds 0 and true binds 1, and only a null reaches bindNull.
        val _tmp_2: Int? = _tmpLastRight?.let { it -> if (it) 1 else 0 }
        if (_tmp_2 == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmp_2.toLong())
        }
        statement.bindText(11, entity.labels)
        val _tmpPlayed: String? = entity.played
        if (_tmpPlayed == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpPlayed)
        }
        val _tmpLastAnswer: String? = entity.lastAnswer
        if (_tmpLastAnswer == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpLastAnswer)
        }
        // The quiz counters are Ints widened to Long. lastNeutral, unlike lastRight, cannot be null
        // and is always 1 or 0.
        statement.bindLong(14, entity.quizRight.toLong())
        statement.bindLong(15, entity.quizWrong.toLong())
        statement.bindLong(16, entity.quizNeutral.toLong())
        val _tmp_3: Long = if (entity.lastNeutral) 1L else 0L
        statement.bindLong(17, _tmp_3)
        val _tmpLastTrend: String? = entity.lastTrend
        if (_tmpLastTrend == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpLastTrend)
        }
        val _tmpLearnedAt: Long? = entity.learnedAt
        if (_tmpLearnedAt == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpLearnedAt)
        }
        statement.bindLong(20, entity.id)
      }
    }
    // Updates a position_sets row from a PositionSetEntity, finding it by the id bound again at
    // placeholder 8. No field here is nullable, so every value is bound directly. An unknown id
    // changes nothing, and a constraint clash aborts.
    this.__updateAdapterOfPositionSetEntity = object : EntityDeleteOrUpdateAdapter<PositionSetEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `position_sets` SET `id` = ?,`name` = ?,`createdAt` = ?,`fromMatch` = ?,`bottomName` = ?,`topName` = ?,`matchLength` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PositionSetEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.createdAt)
        // fromMatch is stored as 1 or 0, and matchLength is widened to Long.
        val _tmp: Long = if (entity.fromMatch) 1L else 0L
        statement.bindLong(4, _tmp)
        statement.bindText(5, entity.bottomName)
        statement.bindText(6, entity.topName)
        statement.bindLong(7, entity.matchLength.toLong())
        statement.bindLong(8, entity.id)
      }
    }
    // Writes a SetPositionEntity back over its set_positions row, chosen by id. The id is bound
    // first and again at placeholder 13 for the WHERE clause, so each bind index must match the SET
    // column list. An id with no row updates nothing, and a constraint clash aborts.
    this.__updateAdapterOfSetPositionEntity = object : EntityDeleteOrUpdateAdapter<SetPositionEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `set_positions` SET `id` = ?,`setId` = ?,`number` = ?,`xgid` = ?,`doubled` = ?,`beavers` = ?,`bottomDecides` = ?,`analysis` = ?,`lastRight` = ?,`lastNeutral` = ?,`played` = ?,`lastAnswer` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SetPositionEntity) {
        statement.bindLong(1, entity.id)
        // setId is bound as a Long, and number is an Int widened to Long.
        statement.bindLong(2, entity.setId)
        statement.bindLong(3, entity.number.toLong())
        statement.bindText(4, entity.xgid)
        // doubled, beavers and bottomDecides are stored as 1 or 0.
        val _tmp: Long = if (entity.doubled) 1L else 0L
        statement.bindLong(5, _tmp)
        val _tmp_1: Long = if (entity.beavers) 1L else 0L
        statement.bindLong(6, _tmp_1)
        val _tmp_2: Long = if (entity.bottomDecides) 1L else 0L
        statement.bindLong(7, _tmp_2)
        val _tmpAnalysis: String? = entity.analysis
        if (_tmpAnalysis == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAnalysis)
        }
        // A nullable boolean is stored as NULL, 1 or 0
        val _tmpLastRight: Boolean? = entity.lastRight
        // The Int produced by let is widened with toLong before binding.
        val _tmp_3: Int? = _tmpLastRight?.let { it -> if (it) 1 else 0 }
        if (_tmp_3 == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmp_3.toLong())
        }
        val _tmp_4: Long = if (entity.lastNeutral) 1L else 0L
        statement.bindLong(10, _tmp_4)
        // A null played or lastAnswer is written as SQL NULL, the same rule that analysis follows.
        val _tmpPlayed: String? = entity.played
        if (_tmpPlayed == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpPlayed)
        }
        val _tmpLastAnswer: String? = entity.lastAnswer
        if (_tmpLastAnswer == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpLastAnswer)
        }
        statement.bindLong(13, entity.id)
      }
    }
  }

  /**
   * Runs the interface's default transaction body inside one database transaction. Whatever block
   * writes commits together, and an exception thrown from block rolls all of it back before it
   * reaches the caller.
   */
  public override suspend fun transaction(block: suspend () -> Unit): Unit = performInTransactionSuspending(__db) {
    super@SyncDao_Impl.transaction(block)
  }

  /**
   * Returns every sync_rows entry in whatever order SQLite yields, since the query has no ORDER
   * BY; an empty table gives an empty list. It runs on a read-only connection without a
   * transaction.
   */
  public override suspend fun rows(): List<SyncRowEntity> {
    val _sql: String = "SELECT * FROM sync_rows"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are looked up by name once, before the loop, so the order of the columns
        // in SELECT * does not matter. A missing column throws here, before any row is read.
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _result: MutableList<SyncRowEntity> = mutableListOf()
        // step moves to the next result row and returns false after the last one, so the loop body
        // runs exactly once per row and not at all for an empty table.
        while (_stmt.step()) {
          val _item: SyncRowEntity
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          // The entity is built positionally as kind, localId, uid, so this order must match
          // SyncRowEntity's constructor parameters.
          _item = SyncRowEntity(_tmpKind,_tmpLocalId,_tmpUid)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws
        // part way through the loop.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every sync_times entry, each rebuilt from kind, uid, field and at, in no guaranteed
   * order. An empty table gives an empty list.
   */
  public override suspend fun times(): List<SyncTimeEntity> {
    val _sql: String = "SELECT * FROM sync_times"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfField: Int = getColumnIndexOrThrow(_stmt, "field")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _result: MutableList<SyncTimeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncTimeEntity
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpField: String
          _tmpField = _stmt.getText(_columnIndexOfField)
          val _tmpAt: Long
          // at is read as a long. Each pass adds exactly one SyncTimeEntity, so the list has as
          // many entries as the table has rows.
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          _item = SyncTimeEntity(_tmpKind,_tmpUid,_tmpField,_tmpAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the uid recorded for one local row of a kind. It returns null both when no row matches
   * and when the matching uid is NULL. If several rows match, only the first one stepped is read,
   * and with no ORDER BY which row comes first is not fixed.
   */
  public override suspend fun uidOf(kind: String, localId: Long): String? {
    val _sql: String = "SELECT uid FROM sync_rows WHERE kind = ? AND localId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are numbered from 1 in the order they appear in the SQL, so kind binds at 1
        // and localId at 2.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindLong(_argIndex, localId)
        val _result: String?
        if (_stmt.step()) {
          // Result column 0 is uid, the only column selected. The isNull check keeps a NULL from
          // being read as text.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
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
   * Maps a uid back to a local id for a kind. When several rows share that kind and uid, ORDER BY
   * localId DESC LIMIT 1 picks the largest localId: for example, rows with localId 4 and 9 give 9.
   * No match gives null.
   */
  public override suspend fun localId(kind: String, uid: String): Long? {
    val _sql: String = "SELECT localId FROM sync_rows WHERE kind = ? AND uid = ? ORDER BY localId DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindText(_argIndex, uid)
        val _result: Long?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0)
          }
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
   * Returns the smallest localId recorded for kind, for example 3 out of 5, 3 and 8. MIN over no
   * matching rows still yields one result row holding NULL, so for an unknown kind step succeeds
   * and the isNull check produces null.
   */
  public override suspend fun lowestId(kind: String): Long? {
    val _sql: String = "SELECT MIN(localId) FROM sync_rows WHERE kind = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        val _result: Long?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0)
          }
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
   * Upserts one sync_rows entry through the OR REPLACE adapter on a writable connection inside a
   * transaction. Calling it again with a row that clashes on a key replaces the old row instead of
   * failing.
   */
  public override suspend fun putRow(row: SyncRowEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncRowEntity.insert(_connection, row)
  }

  /**
   * Removes the entry for one local row of a kind. A kind and localId with no entry delete nothing
   * and raise no error.
   */
  public override suspend fun deleteRow(kind: String, localId: Long): Unit {
    // Both kind and localId must match, so entries of other kinds that happen to share the same
    // localId are kept.
    val _sql: String = "DELETE FROM sync_rows WHERE kind = ? AND localId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindLong(_argIndex, localId)
        // A single step runs the DELETE to completion. It yields no rows, so the return value of
        // step is not needed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every sync_rows entry of kind that carries this uid. That removes more than one row
   * when several localIds share the uid, which is the case where localId returns the largest of
   * them.
   */
  public override suspend fun forgetUid(kind: String, uid: String): Unit {
    // Both kind and uid must match, so the same uid recorded under another kind keeps its entries.
    val _sql: String = "DELETE FROM sync_rows WHERE kind = ? AND uid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindText(_argIndex, uid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Upserts one sync_times entry through the OR REPLACE adapter. A row that clashes on a key of
   * sync_times overwrites the stored one, at value included, instead of failing.
   */
  public override suspend fun putTime(time: SyncTimeEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncTimeEntity.insert(_connection, time)
  }

  /**
   * Deletes the entry for one field of one kind and uid. The placeholders take kind, uid and field
   * in that order, and a missing entry changes nothing.
   */
  public override suspend fun deleteTime(kind: String, uid: String, field: String): Unit {
    val _sql: String = "DELETE FROM sync_times WHERE kind = ? AND uid = ? AND field = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindText(_argIndex, uid)
        _argIndex = 3
        _stmt.bindText(_argIndex, field)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves every sync_rows entry of kind from uid from to uid to. As a plain UPDATE it uses
   * SQLite's default ABORT, so if a renamed row clashes with an existing one on a unique key, the
   * statement fails and the rename is undone. renameTimes replaces in that case instead.
   */
  public override suspend fun renameRows(kind: String, from: String, to: String): Unit {
    val _sql: String = "UPDATE sync_rows SET uid = ? WHERE kind = ? AND uid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // to binds first because the SET clause comes before the WHERE clause in the SQL text, so
        // the bind order differs from the parameter order.
        _stmt.bindText(_argIndex, to)
        _argIndex = 2
        _stmt.bindText(_argIndex, kind)
        _argIndex = 3
        _stmt.bindText(_argIndex, from)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Renames uid from to to across sync_times for kind. Because of OR REPLACE, when a renamed row
   * clashes with an existing row on a unique or primary key, the existing row is deleted and the
   * renamed one is kept, so the call does not fail.
   */
  public override suspend fun renameTimes(kind: String, from: String, to: String): Unit {
    val _sql: String = "UPDATE OR REPLACE sync_times SET uid = ? WHERE kind = ? AND uid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, to)
        _argIndex = 2
        _stmt.bindText(_argIndex, kind)
        _argIndex = 3
        _stmt.bindText(_argIndex, from)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rewrites link entries in sync_times whose uid contains from anywhere, replacing every
   * occurrence of from with to. For example, with from ab and to xy, a uid ab-ab becomes xy-xy. OR
   * REPLACE removes any existing row that a rewritten uid then clashes with on a key.
   */
  public override suspend fun renameInLinks(from: String, to: String): Unit {
    val _sql: String = "UPDATE OR REPLACE sync_times SET uid = REPLACE(uid, ?, ?) WHERE kind = 'link' AND instr(uid, ?) > 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // from fills placeholder 1 as the search text of REPLACE and to fills 2 as its
        // replacement. from is bound again at 3 for the instr test in the WHERE clause.
        _stmt.bindText(_argIndex, from)
        _argIndex = 2
        _stmt.bindText(_argIndex, to)
        _argIndex = 3
        _stmt.bindText(_argIndex, from)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets quiet on every row of sync_control, since the UPDATE has no WHERE clause. True stores 1
   * and false stores 0, and an empty table is left unchanged.
   */
  public override suspend fun setQuiet(quiet: Boolean): Unit {
    val _sql: String = "UPDATE sync_control SET quiet = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (quiet) 1 else 0
        // The boolean is mapped to 1 or 0 and widened to long before binding, matching how the
        // adapters store booleans.
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Turns the deleted marker of one kind and uid into dropped by rewriting field, and leaves that
   * uid's entries with other field values untouched. If the kind and uid already have a dropped
   * entry that then clashes on a key, OR REPLACE deletes the older one.
   */
  public override suspend fun drop(kind: String, uid: String): Unit {
    // The literals deleted and dropped are written in the SQL itself, so only kind and uid are
    // bound, at 1 and 2.
    val _sql: String = "UPDATE OR REPLACE sync_times SET field = 'dropped' WHERE kind = ? AND uid = ? AND field = 'deleted'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindText(_argIndex, uid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Applies the same deleted-to-dropped rewrite to link entries whose uid begins with positionUid.
   * instr returns 1 only when the first occurrence starts at the first character, so positionUid
   * abc matches abc-1 but not x-abc.
   */
  public override suspend fun dropLinks(positionUid: String): Unit {
    // kind is fixed to link in the SQL, which leaves positionUid as the single bound argument.
    val _sql: String = "UPDATE OR REPLACE sync_times SET field = 'dropped' WHERE kind = 'link' AND instr(uid, ?) = 1 AND field = 'deleted'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, positionUid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the ids of every game of a match in no guaranteed order. An unknown matchId gives an
   * empty list.
   */
  public override suspend fun gameIds(matchId: Long): List<Long> {
    // Only id is selected, so each row carries a single long and no entity is built.
    val _sql: String = "SELECT id FROM games WHERE matchId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, matchId)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          // Result column 0 is id, the only column selected, so it is read by position without a
          // name lookup.
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the interface's default dropMatch body in one transaction, so everything it writes either
   * commits together or, if it throws, is rolled back together.
   */
  public override suspend fun dropMatch(id: Long): Unit = performInTransactionSuspending(__db) {
    super@SyncDao_Impl.dropMatch(id)
  }

  /**
   * Wraps the interface's default dropPosition body the same way, so no partial writes remain if
   * it throws.
   */
  public override suspend fun dropPosition(id: Long): Unit = performInTransactionSuspending(__db) {
    super@SyncDao_Impl.dropPosition(id)
  }

  /**
   * Wraps the interface's default dropBlunder body in one transaction, the same way as dropMatch
   * and dropPosition.
   */
  public override suspend fun dropBlunder(id: Long): Unit = performInTransactionSuspending(__db) {
    super@SyncDao_Impl.dropBlunder(id)
  }

  /**
   * Loads every match whose status is not 0. matchesInProgress loads the status 0 rows, so the two
   * lists together cover every match with a non-null status. Rows come in no guaranteed order.
   */
  public override suspend fun matches(): List<MatchEntity> {
    val _sql: String = "SELECT * FROM matches WHERE status != 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved by column name once per call. If the table lacks one of these
        // columns, this throws before any row is read.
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
          // finishedAt is checked with isNull before it is read, because getLong reads a NULL as
          // 0, which could not be told apart from a stored 0.
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpLength: Int
          // Int columns are read as long and narrowed with toInt, which keeps the low 32 bits. Any
          // value written from an Int property therefore reads back unchanged.
          _tmpLength = _stmt.getLong(_columnIndexOfLength).toInt()
          val _tmpCpuLevel: String
          _tmpCpuLevel = _stmt.getText(_columnIndexOfCpuLevel)
          val _tmpUseCube: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUseCube).toInt()
          // Any nonzero value reads as true, so a stored 2 becomes true just as 1 does, and only 0
          // becomes false.
          _tmpUseCube = _tmp != 0
          val _tmpJacoby: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfJacoby).toInt()
          _tmpJacoby = _tmp_1 != 0
          val _tmpCrawford: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfCrawford).toInt()
          _tmpCrawford = _tmp_2 != 0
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
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfInStats).toInt()
          _tmpInStats = _tmp_3 != 0
          val _tmpRecordsCleared: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfRecordsCleared).toInt()
          _tmpRecordsCleared = _tmp_4 != 0
          val _tmpImported: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfImported).toInt()
          _tmpImported = _tmp_5 != 0
          val _tmpBlundersBoth: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfBlundersBoth).toInt()
          _tmpBlundersBoth = _tmp_6 != 0
          val _tmpFavourite: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfFavourite).toInt()
          _tmpFavourite = _tmp_7 != 0
          // Values are passed positionally, so this argument list must follow MatchEntity's
          // constructor parameter order. If that order changed while the types still lined up,
          // values would land in the wrong properties without any error.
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
   * Loads every match with status 0, mapped exactly as in matches, in no guaranteed order.
   */
  public override suspend fun matchesInProgress(): List<MatchEntity> {
    val _sql: String = "SELECT * FROM matches WHERE status = 0"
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUseCube).toInt()
          _tmpUseCube = _tmp != 0
          val _tmpJacoby: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfJacoby).toInt()
          _tmpJacoby = _tmp_1 != 0
          val _tmpCrawford: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfCrawford).toInt()
          _tmpCrawford = _tmp_2 != 0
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
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfInStats).toInt()
          _tmpInStats = _tmp_3 != 0
          val _tmpRecordsCleared: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfRecordsCleared).toInt()
          _tmpRecordsCleared = _tmp_4 != 0
          val _tmpImported: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfImported).toInt()
          _tmpImported = _tmp_5 != 0
          val _tmpBlundersBoth: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfBlundersBoth).toInt()
          _tmpBlundersBoth = _tmp_6 != 0
          val _tmpFavourite: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfFavourite).toInt()
          _tmpFavourite = _tmp_7 != 0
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
   * Returns the games of one match sorted by number, lowest first. An unknown matchId gives an
   * empty list, and games that share a number come out in no fixed order between them.
   */
  public override suspend fun games(matchId: Long): List<GameEntity> {
    val _sql: String = "SELECT * FROM games WHERE matchId = ? ORDER BY number"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The matchId is bound before the column lookups. Both need only the prepared statement,
        // and the query itself runs at the first step.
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
          // number is narrowed back from long to Int, and a value written from an Int reads back
          // unchanged.
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpFinishedAt: Long
          // finishedAt and winner are non-null for games, unlike for matches, so they are read
          // without a NULL check.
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
          // Arguments follow GameEntity's constructor order, from id first to originalSummary
          // last.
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
   * Loads every blunder in no guaranteed order, narrowing the Int columns and error back to their
   * property types.
   */
  public override suspend fun blunders(): List<BlunderEntity> {
    val _sql: String = "SELECT * FROM blunders"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
          // error is stored as a double and narrowed with toFloat, so a value written from a Float
          // reads back exactly.
          _tmpError = _stmt.getDouble(_columnIndexOfError).toFloat()
          val _tmpRecord: String
          _tmpRecord = _stmt.getText(_columnIndexOfRecord)
          val _tmpOpponent: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOpponent).toInt()
          _tmpOpponent = _tmp != 0
          val _tmpMarked: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMarked).toInt()
          _tmpMarked = _tmp_1 != 0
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
   * Loads every category in no guaranteed order. sort is narrowed to Int, a NULL filter becomes
   * null and any nonzero autoAdd reads as true.
   */
  public override suspend fun categories(): List<CategoryEntity> {
    val _sql: String = "SELECT * FROM categories"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSort: Int = getColumnIndexOrThrow(_stmt, "sort")
        val _columnIndexOfFilter: Int = getColumnIndexOrThrow(_stmt, "filter")
        val _columnIndexOfAutoAdd: Int = getColumnIndexOrThrow(_stmt, "autoAdd")
        val _result: MutableList<CategoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CategoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSort: Int
          _tmpSort = _stmt.getLong(_columnIndexOfSort).toInt()
          val _tmpFilter: String?
          if (_stmt.isNull(_columnIndexOfFilter)) {
            _tmpFilter = null
          } else {
            _tmpFilter = _stmt.getText(_columnIndexOfFilter)
          }
          val _tmpAutoAdd: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAutoAdd).toInt()
          _tmpAutoAdd = _tmp != 0
          _item = CategoryEntity(_tmpId,_tmpName,_tmpSort,_tmpFilter,_tmpAutoAdd)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads every position in no guaranteed order, with the same NULL, boolean and three-state
   * handling as the single-row lookup position.
   */
  public override suspend fun positions(): List<PositionEntity> {
    val _sql: String = "SELECT * FROM positions"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfXgid: Int = getColumnIndexOrThrow(_stmt, "xgid")
        val _columnIndexOfDoubled: Int = getColumnIndexOrThrow(_stmt, "doubled")
        val _columnIndexOfBeavers: Int = getColumnIndexOrThrow(_stmt, "beavers")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _columnIndexOfAnalysis: Int = getColumnIndexOrThrow(_stmt, "analysis")
        val _columnIndexOfMyAnswer: Int = getColumnIndexOrThrow(_stmt, "myAnswer")
        val _columnIndexOfLastRight: Int = getColumnIndexOrThrow(_stmt, "lastRight")
        val _columnIndexOfLabels: Int = getColumnIndexOrThrow(_stmt, "labels")
        val _columnIndexOfPlayed: Int = getColumnIndexOrThrow(_stmt, "played")
        val _columnIndexOfLastAnswer: Int = getColumnIndexOrThrow(_stmt, "lastAnswer")
        val _columnIndexOfQuizRight: Int = getColumnIndexOrThrow(_stmt, "quizRight")
        val _columnIndexOfQuizWrong: Int = getColumnIndexOrThrow(_stmt, "quizWrong")
        val _columnIndexOfQuizNeutral: Int = getColumnIndexOrThrow(_stmt, "quizNeutral")
        val _columnIndexOfLastNeutral: Int = getColumnIndexOrThrow(_stmt, "lastNeutral")
        val _columnIndexOfLastTrend: Int = getColumnIndexOrThrow(_stmt, "lastTrend")
        val _columnIndexOfLearnedAt: Int = getColumnIndexOrThrow(_stmt, "learnedAt")
        val _result: MutableList<PositionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PositionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpXgid: String
          _tmpXgid = _stmt.getText(_columnIndexOfXgid)
          val _tmpDoubled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDoubled).toInt()
          _tmpDoubled = _tmp != 0
          val _tmpBeavers: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBeavers).toInt()
          _tmpBeavers = _tmp_1 != 0
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpAnalysis: String?
          if (_stmt.isNull(_columnIndexOfAnalysis)) {
            _tmpAnalysis = null
          } else {
            _tmpAnalysis = _stmt.getText(_columnIndexOfAnalysis)
          }
          val _tmpMyAnswer: String?
          if (_stmt.isNull(_columnIndexOfMyAnswer)) {
            _tmpMyAnswer = null
          } else {
            _tmpMyAnswer = _stmt.getText(_columnIndexOfMyAnswer)
          }
          val _tmpLastRight: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfLastRight)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfLastRight).toInt()
          }
          // lastRight keeps three states on the way back: NULL gives null, 0 gives false and any
          // other value gives true.
          _tmpLastRight = _tmp_2?.let { it != 0 }
          val _tmpLabels: String
          _tmpLabels = _stmt.getText(_columnIndexOfLabels)
          val _tmpPlayed: String?
          if (_stmt.isNull(_columnIndexOfPlayed)) {
            _tmpPlayed = null
          } else {
            _tmpPlayed = _stmt.getText(_columnIndexOfPlayed)
          }
          val _tmpLastAnswer: String?
          if (_stmt.isNull(_columnIndexOfLastAnswer)) {
            _tmpLastAnswer = null
          } else {
            _tmpLastAnswer = _stmt.getText(_columnIndexOfLastAnswer)
          }
          val _tmpQuizRight: Int
          _tmpQuizRight = _stmt.getLong(_columnIndexOfQuizRight).toInt()
          val _tmpQuizWrong: Int
          _tmpQuizWrong = _stmt.getLong(_columnIndexOfQuizWrong).toInt()
          val _tmpQuizNeutral: Int
          _tmpQuizNeutral = _stmt.getLong(_columnIndexOfQuizNeutral).toInt()
          val _tmpLastNeutral: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLastNeutral).toInt()
          _tmpLastNeutral = _tmp_3 != 0
          val _tmpLastTrend: String?
          if (_stmt.isNull(_columnIndexOfLastTrend)) {
            _tmpLastTrend = null
          } else {
            _tmpLastTrend = _stmt.getText(_columnIndexOfLastTrend)
          }
          val _tmpLearnedAt: Long?
          if (_stmt.isNull(_columnIndexOfLearnedAt)) {
            _tmpLearnedAt = null
          } else {
            _tmpLearnedAt = _stmt.getLong(_columnIndexOfLearnedAt)
          }
          _item = PositionEntity(_tmpId,_tmpXgid,_tmpDoubled,_tmpBeavers,_tmpNote,_tmpSource,_tmpSavedAt,_tmpAnalysis,_tmpMyAnswer,_tmpLastRight,_tmpLabels,_tmpPlayed,_tmpLastAnswer,_tmpQuizRight,_tmpQuizWrong,_tmpQuizNeutral,_tmpLastNeutral,_tmpLastTrend,_tmpLearnedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads every position and category pair as stored, in no guaranteed order.
   */
  public override suspend fun links(): List<PositionCategoryEntity> {
    val _sql: String = "SELECT * FROM position_categories"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPositionId: Int = getColumnIndexOrThrow(_stmt, "positionId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _result: MutableList<PositionCategoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PositionCategoryEntity
          val _tmpPositionId: Long
          _tmpPositionId = _stmt.getLong(_columnIndexOfPositionId)
          val _tmpCategoryId: Long
          _tmpCategoryId = _stmt.getLong(_columnIndexOfCategoryId)
          _item = PositionCategoryEntity(_tmpPositionId,_tmpCategoryId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads every position set in no guaranteed order. No column is nullable, so each row maps
   * straight to a PositionSetEntity.
   */
  public override suspend fun sets(): List<PositionSetEntity> {
    val _sql: String = "SELECT * FROM position_sets"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfFromMatch: Int = getColumnIndexOrThrow(_stmt, "fromMatch")
        val _columnIndexOfBottomName: Int = getColumnIndexOrThrow(_stmt, "bottomName")
        val _columnIndexOfTopName: Int = getColumnIndexOrThrow(_stmt, "topName")
        val _columnIndexOfMatchLength: Int = getColumnIndexOrThrow(_stmt, "matchLength")
        val _result: MutableList<PositionSetEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PositionSetEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpFromMatch: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFromMatch).toInt()
          _tmpFromMatch = _tmp != 0
          val _tmpBottomName: String
          _tmpBottomName = _stmt.getText(_columnIndexOfBottomName)
          val _tmpTopName: String
          _tmpTopName = _stmt.getText(_columnIndexOfTopName)
          val _tmpMatchLength: Int
          _tmpMatchLength = _stmt.getLong(_columnIndexOfMatchLength).toInt()
          _item = PositionSetEntity(_tmpId,_tmpName,_tmpCreatedAt,_tmpFromMatch,_tmpBottomName,_tmpTopName,_tmpMatchLength)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads every position of every set in no guaranteed order. Unlike games, there is no ORDER BY
   * on number here.
   */
  public override suspend fun setPositions(): List<SetPositionEntity> {
    val _sql: String = "SELECT * FROM set_positions"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSetId: Int = getColumnIndexOrThrow(_stmt, "setId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfXgid: Int = getColumnIndexOrThrow(_stmt, "xgid")
        val _columnIndexOfDoubled: Int = getColumnIndexOrThrow(_stmt, "doubled")
        val _columnIndexOfBeavers: Int = getColumnIndexOrThrow(_stmt, "beavers")
        val _columnIndexOfBottomDecides: Int = getColumnIndexOrThrow(_stmt, "bottomDecides")
        val _columnIndexOfAnalysis: Int = getColumnIndexOrThrow(_stmt, "analysis")
        val _columnIndexOfLastRight: Int = getColumnIndexOrThrow(_stmt, "lastRight")
        val _columnIndexOfLastNeutral: Int = getColumnIndexOrThrow(_stmt, "lastNeutral")
        val _columnIndexOfPlayed: Int = getColumnIndexOrThrow(_stmt, "played")
        val _columnIndexOfLastAnswer: Int = getColumnIndexOrThrow(_stmt, "lastAnswer")
        val _result: MutableList<SetPositionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SetPositionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSetId: Long
          _tmpSetId = _stmt.getLong(_columnIndexOfSetId)
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpXgid: String
          _tmpXgid = _stmt.getText(_columnIndexOfXgid)
          val _tmpDoubled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDoubled).toInt()
          _tmpDoubled = _tmp != 0
          val _tmpBeavers: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBeavers).toInt()
          _tmpBeavers = _tmp_1 != 0
          val _tmpBottomDecides: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfBottomDecides).toInt()
          _tmpBottomDecides = _tmp_2 != 0
          val _tmpAnalysis: String?
          if (_stmt.isNull(_columnIndexOfAnalysis)) {
            _tmpAnalysis = null
          } else {
            _tmpAnalysis = _stmt.getText(_columnIndexOfAnalysis)
          }
          val _tmpLastRight: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfLastRight)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfLastRight).toInt()
          }
          // lastRight is read in three states, as for positions: NULL gives null, 0 gives false
          // and any other value gives true.
          _tmpLastRight = _tmp_3?.let { it != 0 }
          val _tmpLastNeutral: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfLastNeutral).toInt()
          _tmpLastNeutral = _tmp_4 != 0
          val _tmpPlayed: String?
          if (_stmt.isNull(_columnIndexOfPlayed)) {
            _tmpPlayed = null
          } else {
            _tmpPlayed = _stmt.getText(_columnIndexOfPlayed)
          }
          val _tmpLastAnswer: String?
          if (_stmt.isNull(_columnIndexOfLastAnswer)) {
            _tmpLastAnswer = null
          } else {
            _tmpLastAnswer = _stmt.getText(_columnIndexOfLastAnswer)
          }
          _item = SetPositionEntity(_tmpId,_tmpSetId,_tmpNumber,_tmpXgid,_tmpDoubled,_tmpBeavers,_tmpBottomDecides,_tmpAnalysis,_tmpLastRight,_tmpLastNeutral,_tmpPlayed,_tmpLastAnswer)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads every quiz answer in no guaranteed order. error is narrowed back to Float and a NULL
   * answer becomes null.
   */
  public override suspend fun answers(): List<QuizAnswerEntity> {
    val _sql: String = "SELECT * FROM quiz_answers"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfPositionId: Int = getColumnIndexOrThrow(_stmt, "positionId")
        val _columnIndexOfVerdict: Int = getColumnIndexOrThrow(_stmt, "verdict")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCube: Int = getColumnIndexOrThrow(_stmt, "cube")
        val _columnIndexOfMatch: Int = getColumnIndexOrThrow(_stmt, "match")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _result: MutableList<QuizAnswerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: QuizAnswerEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpPositionId: Long
          _tmpPositionId = _stmt.getLong(_columnIndexOfPositionId)
          val _tmpVerdict: String
          _tmpVerdict = _stmt.getText(_columnIndexOfVerdict)
          val _tmpError: Float
          _tmpError = _stmt.getDouble(_columnIndexOfError).toFloat()
          val _tmpCube: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCube).toInt()
          _tmpCube = _tmp != 0
          val _tmpMatch: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMatch).toInt()
          _tmpMatch = _tmp_1 != 0
          val _tmpAnswer: String?
          if (_stmt.isNull(_columnIndexOfAnswer)) {
            _tmpAnswer = null
          } else {
            _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
          }
          _item = QuizAnswerEntity(_tmpId,_tmpAt,_tmpPositionId,_tmpVerdict,_tmpError,_tmpCube,_tmpMatch,_tmpAnswer)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the match with this id or returns null. step is called once, so only the first matching
   * row is mapped.
   */
  public override suspend fun match(id: Long): MatchEntity? {
    val _sql: String = "SELECT * FROM matches WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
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
        // The result starts unassigned and each branch below assigns it exactly once, as a val
        // requires.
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
          _tmpLength = _stmt.getLong(_columnIndexOfLength).toInt()
          val _tmpCpuLevel: String
          _tmpCpuLevel = _stmt.getText(_columnIndexOfCpuLevel)
          val _tmpUseCube: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUseCube).toInt()
          _tmpUseCube = _tmp != 0
          val _tmpJacoby: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfJacoby).toInt()
          _tmpJacoby = _tmp_1 != 0
          val _tmpCrawford: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfCrawford).toInt()
          _tmpCrawford = _tmp_2 != 0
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
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfInStats).toInt()
          _tmpInStats = _tmp_3 != 0
          val _tmpRecordsCleared: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfRecordsCleared).toInt()
          _tmpRecordsCleared = _tmp_4 != 0
          val _tmpImported: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfImported).toInt()
          _tmpImported = _tmp_5 != 0
          val _tmpBlundersBoth: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfBlundersBoth).toInt()
          _tmpBlundersBoth = _tmp_6 != 0
          val _tmpFavourite: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfFavourite).toInt()
          _tmpFavourite = _tmp_7 != 0
          _result = MatchEntity(_tmpId,_tmpStartedAt,_tmpFinishedAt,_tmpLength,_tmpCpuLevel,_tmpUseCube,_tmpJacoby,_tmpCrawford,_tmpHumanScore,_tmpCpuScore,_tmpWinner,_tmpStatus,_tmpGames,_tmpEloBefore,_tmpEloAfter,_tmpHumanPerformance,_tmpCpuPerformance,_tmpInStats,_tmpRecordsCleared,_tmpImported,_tmpBlundersBoth,_tmpFavourite)
        } else {
          // No row has this id, so the method returns null rather than throwing.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads one game by id, or returns null when none matches. Only the first result row is mapped.
   */
  public override suspend fun game(id: Long): GameEntity? {
    val _sql: String = "SELECT * FROM games WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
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
   * Reads one blunder by id, or returns null for an unknown id, with the same conversions as
   * blunders.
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOpponent).toInt()
          _tmpOpponent = _tmp != 0
          val _tmpMarked: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMarked).toInt()
          _tmpMarked = _tmp_1 != 0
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
   * Reads one category by id, or returns null for an unknown id.
   */
  public override suspend fun category(id: Long): CategoryEntity? {
    val _sql: String = "SELECT * FROM categories WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSort: Int = getColumnIndexOrThrow(_stmt, "sort")
        val _columnIndexOfFilter: Int = getColumnIndexOrThrow(_stmt, "filter")
        val _columnIndexOfAutoAdd: Int = getColumnIndexOrThrow(_stmt, "autoAdd")
        val _result: CategoryEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSort: Int
          _tmpSort = _stmt.getLong(_columnIndexOfSort).toInt()
          val _tmpFilter: String?
          if (_stmt.isNull(_columnIndexOfFilter)) {
            _tmpFilter = null
          } else {
            _tmpFilter = _stmt.getText(_columnIndexOfFilter)
          }
          val _tmpAutoAdd: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAutoAdd).toInt()
          _tmpAutoAdd = _tmp != 0
          _result = CategoryEntity(_tmpId,_tmpName,_tmpSort,_tmpFilter,_tmpAutoAdd)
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
   * Reads one position by id, or returns null for an unknown id, with the same column handling as
   * positions.
   */
  public override suspend fun position(id: Long): PositionEntity? {
    val _sql: String = "SELECT * FROM positions WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfXgid: Int = getColumnIndexOrThrow(_stmt, "xgid")
        val _columnIndexOfDoubled: Int = getColumnIndexOrThrow(_stmt, "doubled")
        val _columnIndexOfBeavers: Int = getColumnIndexOrThrow(_stmt, "beavers")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _columnIndexOfAnalysis: Int = getColumnIndexOrThrow(_stmt, "analysis")
        val _columnIndexOfMyAnswer: Int = getColumnIndexOrThrow(_stmt, "myAnswer")
        val _columnIndexOfLastRight: Int = getColumnIndexOrThrow(_stmt, "lastRight")
        val _columnIndexOfLabels: Int = getColumnIndexOrThrow(_stmt, "labels")
        val _columnIndexOfPlayed: Int = getColumnIndexOrThrow(_stmt, "played")
        val _columnIndexOfLastAnswer: Int = getColumnIndexOrThrow(_stmt, "lastAnswer")
        val _columnIndexOfQuizRight: Int = getColumnIndexOrThrow(_stmt, "quizRight")
        val _columnIndexOfQuizWrong: Int = getColumnIndexOrThrow(_stmt, "quizWrong")
        val _columnIndexOfQuizNeutral: Int = getColumnIndexOrThrow(_stmt, "quizNeutral")
        val _columnIndexOfLastNeutral: Int = getColumnIndexOrThrow(_stmt, "lastNeutral")
        val _columnIndexOfLastTrend: Int = getColumnIndexOrThrow(_stmt, "lastTrend")
        val _columnIndexOfLearnedAt: Int = getColumnIndexOrThrow(_stmt, "learnedAt")
        val _result: PositionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpXgid: String
          _tmpXgid = _stmt.getText(_columnIndexOfXgid)
          val _tmpDoubled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDoubled).toInt()
          _tmpDoubled = _tmp != 0
          val _tmpBeavers: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBeavers).toInt()
          _tmpBeavers = _tmp_1 != 0
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpAnalysis: String?
          if (_stmt.isNull(_columnIndexOfAnalysis)) {
            _tmpAnalysis = null
          } else {
            _tmpAnalysis = _stmt.getText(_columnIndexOfAnalysis)
          }
          val _tmpMyAnswer: String?
          if (_stmt.isNull(_columnIndexOfMyAnswer)) {
            _tmpMyAnswer = null
          } else {
            _tmpMyAnswer = _stmt.getText(_columnIndexOfMyAnswer)
          }
          val _tmpLastRight: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfLastRight)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfLastRight).toInt()
          }
          _tmpLastRight = _tmp_2?.let { it != 0 }
          val _tmpLabels: String
          _tmpLabels = _stmt.getText(_columnIndexOfLabels)
          val _tmpPlayed: String?
          if (_stmt.isNull(_columnIndexOfPlayed)) {
            _tmpPlayed = null
          } else {
            _tmpPlayed = _stmt.getText(_columnIndexOfPlayed)
          }
          val _tmpLastAnswer: String?
          if (_stmt.isNull(_columnIndexOfLastAnswer)) {
            _tmpLastAnswer = null
          } else {
            _tmpLastAnswer = _stmt.getText(_columnIndexOfLastAnswer)
          }
          val _tmpQuizRight: Int
          _tmpQuizRight = _stmt.getLong(_columnIndexOfQuizRight).toInt()
          val _tmpQuizWrong: Int
          _tmpQuizWrong = _stmt.getLong(_columnIndexOfQuizWrong).toInt()
          val _tmpQuizNeutral: Int
          _tmpQuizNeutral = _stmt.getLong(_columnIndexOfQuizNeutral).toInt()
          val _tmpLastNeutral: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLastNeutral).toInt()
          _tmpLastNeutral = _tmp_3 != 0
          val _tmpLastTrend: String?
          if (_stmt.isNull(_columnIndexOfLastTrend)) {
            _tmpLastTrend = null
          } else {
            _tmpLastTrend = _stmt.getText(_columnIndexOfLastTrend)
          }
          val _tmpLearnedAt: Long?
          if (_stmt.isNull(_columnIndexOfLearnedAt)) {
            _tmpLearnedAt = null
          } else {
            _tmpLearnedAt = _stmt.getLong(_columnIndexOfLearnedAt)
          }
          _result = PositionEntity(_tmpId,_tmpXgid,_tmpDoubled,_tmpBeavers,_tmpNote,_tmpSource,_tmpSavedAt,_tmpAnalysis,_tmpMyAnswer,_tmpLastRight,_tmpLabels,_tmpPlayed,_tmpLastAnswer,_tmpQuizRight,_tmpQuizWrong,_tmpQuizNeutral,_tmpLastNeutral,_tmpLastTrend,_tmpLearnedAt)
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
   * Reads one position set by id, or returns null for an unknown id.
   */
  public override suspend fun set(id: Long): PositionSetEntity? {
    val _sql: String = "SELECT * FROM position_sets WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfFromMatch: Int = getColumnIndexOrThrow(_stmt, "fromMatch")
        val _columnIndexOfBottomName: Int = getColumnIndexOrThrow(_stmt, "bottomName")
        val _columnIndexOfTopName: Int = getColumnIndexOrThrow(_stmt, "topName")
        val _columnIndexOfMatchLength: Int = getColumnIndexOrThrow(_stmt, "matchLength")
        val _result: PositionSetEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpFromMatch: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFromMatch).toInt()
          _tmpFromMatch = _tmp != 0
          val _tmpBottomName: String
          _tmpBottomName = _stmt.getText(_columnIndexOfBottomName)
          val _tmpTopName: String
          _tmpTopName = _stmt.getText(_columnIndexOfTopName)
          val _tmpMatchLength: Int
          _tmpMatchLength = _stmt.getLong(_columnIndexOfMatchLength).toInt()
          _result = PositionSetEntity(_tmpId,_tmpName,_tmpCreatedAt,_tmpFromMatch,_tmpBottomName,_tmpTopName,_tmpMatchLength)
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
   * Reads one set position by id, or returns null for an unknown id.
   */
  public override suspend fun setPosition(id: Long): SetPositionEntity? {
    val _sql: String = "SELECT * FROM set_positions WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSetId: Int = getColumnIndexOrThrow(_stmt, "setId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfXgid: Int = getColumnIndexOrThrow(_stmt, "xgid")
        val _columnIndexOfDoubled: Int = getColumnIndexOrThrow(_stmt, "doubled")
        val _columnIndexOfBeavers: Int = getColumnIndexOrThrow(_stmt, "beavers")
        val _columnIndexOfBottomDecides: Int = getColumnIndexOrThrow(_stmt, "bottomDecides")
        val _columnIndexOfAnalysis: Int = getColumnIndexOrThrow(_stmt, "analysis")
        val _columnIndexOfLastRight: Int = getColumnIndexOrThrow(_stmt, "lastRight")
        val _columnIndexOfLastNeutral: Int = getColumnIndexOrThrow(_stmt, "lastNeutral")
        val _columnIndexOfPlayed: Int = getColumnIndexOrThrow(_stmt, "played")
        val _columnIndexOfLastAnswer: Int = getColumnIndexOrThrow(_stmt, "lastAnswer")
        val _result: SetPositionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSetId: Long
          _tmpSetId = _stmt.getLong(_columnIndexOfSetId)
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpXgid: String
          _tmpXgid = _stmt.getText(_columnIndexOfXgid)
          val _tmpDoubled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDoubled).toInt()
          _tmpDoubled = _tmp != 0
          val _tmpBeavers: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBeavers).toInt()
          _tmpBeavers = _tmp_1 != 0
          val _tmpBottomDecides: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfBottomDecides).toInt()
          _tmpBottomDecides = _tmp_2 != 0
          val _tmpAnalysis: String?
          if (_stmt.isNull(_columnIndexOfAnalysis)) {
            _tmpAnalysis = null
          } else {
            _tmpAnalysis = _stmt.getText(_columnIndexOfAnalysis)
          }
          val _tmpLastRight: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfLastRight)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfLastRight).toInt()
          }
          _tmpLastRight = _tmp_3?.let { it != 0 }
          val _tmpLastNeutral: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfLastNeutral).toInt()
          _tmpLastNeutral = _tmp_4 != 0
          val _tmpPlayed: String?
          if (_stmt.isNull(_columnIndexOfPlayed)) {
            _tmpPlayed = null
          } else {
            _tmpPlayed = _stmt.getText(_columnIndexOfPlayed)
          }
          val _tmpLastAnswer: String?
          if (_stmt.isNull(_columnIndexOfLastAnswer)) {
            _tmpLastAnswer = null
          } else {
            _tmpLastAnswer = _stmt.getText(_columnIndexOfLastAnswer)
          }
          _result = SetPositionEntity(_tmpId,_tmpSetId,_tmpNumber,_tmpXgid,_tmpDoubled,_tmpBeavers,_tmpBottomDecides,_tmpAnalysis,_tmpLastRight,_tmpLastNeutral,_tmpPlayed,_tmpLastAnswer)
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
   * Inserts a match through the OR ABORT adapter, on a writable connection inside a transaction,
   * and returns the inserted rowid. That rowid equals id when id is the integer primary key: a key
   * SQLite assigned for an id of 0, and 7 for an id of 7. A clash throws, so no id is returned.
   */
  public override suspend fun insert(m: MatchEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMatchEntity.insertAndReturnId(_connection, m)
    _result
  }

  /**
   * Inserts a game the same way and returns its rowid. A constraint clash throws instead of
   * returning.
   */
  public override suspend fun insert(g: GameEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfGameEntity.insertAndReturnId(_connection, g)
    _result
  }

  /**
   * Uses the OR IGNORE adapter, so a blunder that clashes with a stored one is skipped without an
   * error and the stored row keeps its values.
   */
  public override suspend fun insert(b: BlunderEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfBlunderEntity.insertAndReturnId(_connection, b)
    _result
  }

  /**
   * Inserts a category through the OR ABORT adapter and returns its rowid. A clash throws.
   */
  public override suspend fun insert(c: CategoryEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCategoryEntity.insertAndReturnId(_connection, c)
    _result
  }

  /**
   * Inserts a position through the OR ABORT adapter and returns its rowid. A clash throws.
   */
  public override suspend fun insert(p: PositionEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPositionEntity.insertAndReturnId(_connection, p)
    _result
  }

  /**
   * Inserts a position set and returns its rowid. A clash throws.
   */
  public override suspend fun insert(s: PositionSetEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPositionSetEntity.insertAndReturnId(_connection, s)
    _result
  }

  /**
   * Inserts a set position and returns its rowid. A clash throws.
   */
  public override suspend fun insert(p: SetPositionEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSetPositionEntity.insertAndReturnId(_connection, p)
    _result
  }

  /**
   * Inserts a quiz answer and returns its rowid. A clash throws.
   */
  public override suspend fun insert(a: QuizAnswerEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfQuizAnswerEntity.insertAndReturnId(_connection, a)
    _result
  }

  /**
   * Adds a position and category pair through the OR IGNORE adapter. A pair that clashes with a
   * stored row is skipped without an error, and nothing is returned.
   */
  public override suspend fun link(l: PositionCategoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPositionCategoryEntity.insert(_connection, l)
  }

  /**
   * Overwrites the match row with the same id inside a write transaction. The method returns Unit,
   * so the count of changed rows is dropped and an id with no row passes silently.
   */
  public override suspend fun update(m: MatchEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfMatchEntity.handle(_connection, m)
  }

  /**
   * Overwrites the game row with the same id. As with matches, an unknown id changes nothing and
   * no count is returned.
   */
  public override suspend fun update(g: GameEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfGameEntity.handle(_connection, g)
  }

  /**
   * Overwrites the blunder row with the same id. An unknown id changes nothing.
   */
  public override suspend fun update(b: BlunderEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfBlunderEntity.handle(_connection, b)
  }

  /**
   * Overwrites the category row with the same id. An unknown id changes nothing.
   */
  public override suspend fun update(c: CategoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCategoryEntity.handle(_connection, c)
  }

  /**
   * Overwrites the position row with the same id. An unknown id changes nothing.
   */
  public override suspend fun update(p: PositionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPositionEntity.handle(_connection, p)
  }

  /**
   * Overwrites the position set row with the same id. An unknown id changes nothing.
   */
  public override suspend fun update(s: PositionSetEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPositionSetEntity.handle(_connection, s)
  }

  /**
   * Overwrites the set position row with the same id. An unknown id changes nothing.
   */
  public override suspend fun update(p: SetPositionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfSetPositionEntity.handle(_connection, p)
  }

  /**
   * Reassigns every quiz answer from position from to position to, binding the new value at 1 and
   * the old id at 2. For example, from 3 and to 8 makes all answers of position 3 belong to 8, and
   * a from with no answers changes nothing.
   */
  public override suspend fun moveAnswers(from: Long, to: Long): Unit {
    val _sql: String = "UPDATE quiz_answers SET positionId = ? WHERE positionId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, to)
        _argIndex = 2
        _stmt.bindLong(_argIndex, from)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves every blunder from match from to match to, with the same bind order as moveAnswers: the
   * new matchId at 1 and the old one at 2.
   */
  public override suspend fun moveBlunders(from: Long, to: Long): Unit {
    val _sql: String = "UPDATE blunders SET matchId = ? WHERE matchId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, to)
        _argIndex = 2
        _stmt.bindLong(_argIndex, from)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the match with this id. An unknown id deletes nothing and raises no error.
   */
  public override suspend fun deleteMatch(id: Long): Unit {
    val _sql: String = "DELETE FROM matches WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one game by id. An unknown id deletes nothing.
   */
  public override suspend fun deleteGame(id: Long): Unit {
    val _sql: String = "DELETE FROM games WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every game whose matchId equals the argument in a single statement, however many there
   * are.
   */
  public override suspend fun deleteGamesOf(matchId: Long): Unit {
    val _sql: String = "DELETE FROM games WHERE matchId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, matchId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one blunder by id. An unknown id deletes nothing.
   */
  public override suspend fun deleteBlunder(id: Long): Unit {
    val _sql: String = "DELETE FROM blunders WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one category by id. An unknown id deletes nothing.
   */
  public override suspend fun deleteCategory(id: Long): Unit {
    val _sql: String = "DELETE FROM categories WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one position by id. An unknown id deletes nothing.
   */
  public override suspend fun deletePosition(id: Long): Unit {
    val _sql: String = "DELETE FROM positions WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every category link of one position. The statement touches only position_categories.
   */
  public override suspend fun unlinkPosition(positionId: Long): Unit {
    val _sql: String = "DELETE FROM position_categories WHERE positionId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, positionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every link to one category, across all positions.
   */
  public override suspend fun unlinkCategory(categoryId: Long): Unit {
    val _sql: String = "DELETE FROM position_categories WHERE categoryId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, categoryId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the link between this position and this category, since both ids must match.
   * Other links of either stay in place.
   */
  public override suspend fun unlink(positionId: Long, categoryId: Long): Unit {
    val _sql: String = "DELETE FROM position_categories WHERE positionId = ? AND categoryId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, positionId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, categoryId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one position set by id. An unknown id deletes nothing.
   */
  public override suspend fun deleteSet(id: Long): Unit {
    val _sql: String = "DELETE FROM position_sets WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one set position by id. An unknown id deletes nothing.
   */
  public override suspend fun deleteSetPosition(id: Long): Unit {
    val _sql: String = "DELETE FROM set_positions WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }
  /**
   * Reports the type converter classes this DAO needs. The list is empty because every property is
   * bound and read with the built-in long, double and text accessors, with booleans stored as 1 or
   * 0.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
