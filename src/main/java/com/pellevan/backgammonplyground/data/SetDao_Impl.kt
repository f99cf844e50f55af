/*
 * Implements SetDao on the Room database in Room's generated form: position sets and their
 * numbered positions. Inserts abort on a conflict as @Insert does, updates rewrite the row with the
 * entity's id, and create and deleteSet run their interface bodies inside one transaction.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Every DAO call borrows a connection from __db through performSuspending or
 * performInTransactionSuspending. The four adapters built in init hold the insert and update SQL
 * and bind an entity's fields to its placeholders. Each query method prepares its own statement,
 * steps through the rows, and closes the statement in finally, even when reading throws.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SetDao_Impl(
  __db: RoomDatabase,
) : SetDao {
  /**
   * The constructor parameter of the same name is copied into this property in init, and every
   * method runs its work through it.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call. Each adapter turns one entity's Kotlin
   * values into SQL parameters in the column order of its query.
   */
  private val __insertAdapterOfPositionSetEntity: EntityInsertAdapter<PositionSetEntity>

  private val __insertAdapterOfSetPositionEntity: EntityInsertAdapter<SetPositionEntity>

  /**
   * The update adapters bind every column and then the id again for the WHERE clause. An update
   * therefore rewrites the whole row, not only the fields that changed.
   */
  private val __updateAdapterOfPositionSetEntity: EntityDeleteOrUpdateAdapter<PositionSetEntity>

  private val __updateAdapterOfSetPositionEntity: EntityDeleteOrUpdateAdapter<SetPositionEntity>

  init {
    // This assignment must come first, because the adapters below are built after it and the
    // methods use both.
    this.__db = __db
    this.__insertAdapterOfPositionSetEntity = object : EntityInsertAdapter<PositionSetEntity>() {
      // nullif sends NULL in place of an id of 0, so an entity with id 0 never inserts the literal
      // 0 as its key; any other id is inserted as given. With OR ABORT, a clash with an existing
      // row throws and undoes this statement instead of replacing the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `position_sets` (`id`,`name`,`createdAt`,`fromMatch`,`bottomName`,`topName`,`matchLength`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // Placeholders are numbered from 1 and must follow the column list in createQuery, so adding
      // a column means changing both together.
      protected override fun bind(statement: SQLiteStatement, entity: PositionSetEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.createdAt)
        // Booleans are stored as integers: true binds 1 and false binds 0. The readers below turn
        // any non-zero value back into true.
        val _tmp: Int = if (entity.fromMatch) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindText(5, entity.bottomName)
        statement.bindText(6, entity.topName)
        statement.bindLong(7, entity.matchLength.toLong())
      }
    }
    this.__insertAdapterOfSetPositionEntity = object : EntityInsertAdapter<SetPositionEntity>() {
      // Twelve columns in the same order as the bind calls below. The nullable fields analysis,
      // lastRight, played and lastAnswer bind NULL when they are absent.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `set_positions` (`id`,`setId`,`number`,`xgid`,`doubled`,`beavers`,`bottomDecides`,`analysis`,`lastRight`,`lastNeutral`,`played`,`lastAnswer`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SetPositionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.setId)
        statement.bindLong(3, entity.number.toLong())
        statement.bindText(4, entity.xgid)
        val _tmp: Int = if (entity.doubled) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmp_1: Int = if (entity.beavers) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.bottomDecides) 1 else 0
        statement.bindLong(7, _tmp_2.toLong())
        // analysis may be null, so it gets bindNull rather than bindText; the same pattern follows
        // for played and lastAnswer.
        val _tmpAnalysis: String? = entity.analysis
        if (_tmpAnalysis == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAnalysis)
        }
        val _tmpLastRight: Boolean? = entity.lastRight
        // lastRight keeps three states: null binds NULL, true binds 1 and false binds 0, so null
        // stays distinct from false in the column.
        val _tmp_3: Int? = if (_tmpLastRight == null) null else if (_tmpLastRight) 1 else 0
        if (_tmp_3 == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmp_3.toLong())
        }
        // lastNeutral is a plain Boolean, unlike lastRight, so it always stores 0 or 1.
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
    this.__updateAdapterOfPositionSetEntity = object : EntityDeleteOrUpdateAdapter<PositionSetEntity>() {
      // OR ABORT makes a constraint failure throw and undo this statement. An entity whose id
      // matches no row changes nothing and raises no error.
      protected override fun createQuery(): String = "UPDATE OR ABORT `position_sets` SET `id` = ?,`name` = ?,`createdAt` = ?,`fromMatch` = ?,`bottomName` = ?,`topName` = ?,`matchLength` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PositionSetEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.createdAt)
        val _tmp: Int = if (entity.fromMatch) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindText(5, entity.bottomName)
        statement.bindText(6, entity.topName)
        statement.bindLong(7, entity.matchLength.toLong())
        // Placeholder 8 is the WHERE id. Binding the same id in placeholder 1 keeps the key
        // unchanged, so this cannot move a row to another id.
        statement.bindLong(8, entity.id)
      }
    }
    this.__updateAdapterOfSetPositionEntity = object : EntityDeleteOrUpdateAdapter<SetPositionEntity>() {
      // The same twelve fields and order as the set_positions insert, with the id repeated as
      // placeholder 13 for the WHERE clause.
      protected override fun createQuery(): String = "UPDATE OR ABORT `set_positions` SET `id` = ?,`setId` = ?,`number` = ?,`xgid` = ?,`doubled` = ?,`beavers` = ?,`bottomDecides` = ?,`analysis` = ?,`lastRight` = ?,`lastNeutral` = ?,`played` = ?,`lastAnswer` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SetPositionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.setId)
        statement.bindLong(3, entity.number.toLong())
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
        // This must be the entity's own id. If it differs from placeholder 1, the update would
        // also change the row's key.
        statement.bindLong(13, entity.id)
      }
    }
  }

  /**
   * Runs as a write (read-only false) inside a transaction. insertAndReturnId gives back the row
   * id the database stored, which callers need when the entity was built with id 0.
   */
  public override suspend fun insertSet(s: PositionSetEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPositionSetEntity.insertAndReturnId(_connection, s)
    _result
  }

  /**
   * The whole list is inserted within this call's one transaction. If any row aborts, the
   * exception rolls back the rows already inserted, so none of the list is kept.
   */
  public override suspend fun insertPositions(p: List<SetPositionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSetPositionEntity.insert(_connection, p)
  }

  /**
   * super@SetDao_Impl reaches the default body in SetDao. Running it inside
   * performInTransactionSuspending makes the DAO calls it makes join one transaction, so a failure
   * part-way rolls back every write it has made.
   */
  public override suspend fun create(s: PositionSetEntity, positions: List<SetPositionEntity>): Long = performInTransactionSuspending(__db) {
    super@SetDao_Impl.create(s, positions)
  }

  public override suspend fun sets(): List<SetCount> {
    // The subquery counts each set's positions, so a set with none still appears, with count 0.
    // The newest createdAt comes first, and sets with equal createdAt list the higher id first.
    val _sql: String = "SELECT s.id, s.name, s.createdAt, s.fromMatch, s.bottomName, s.topName, s.matchLength, (SELECT COUNT(*) FROM set_positions p WHERE p.setId = s.id) AS count FROM position_sets s ORDER BY s.createdAt DESC, s.id DESC"
    // Marked read-only and run without a transaction, like the other SELECT methods below.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // These indexes are fixed because the SELECT names its columns in this order, so
        // reordering the select list means renumbering them. The SELECT * queries below look their
        // columns up by name instead.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfName: Int = 1
        val _columnIndexOfCreatedAt: Int = 2
        val _columnIndexOfFromMatch: Int = 3
        val _columnIndexOfBottomName: Int = 4
        val _columnIndexOfTopName: Int = 5
        val _columnIndexOfMatchLength: Int = 6
        val _columnIndexOfCount: Int = 7
        val _result: MutableList<SetCount> = mutableListOf()
        // step returns false once the rows run out, so an empty table gives an empty list.
        while (_stmt.step()) {
          val _item: SetCount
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
          val _tmpCount: Int
          // The count arrives as a Long and is narrowed to Int; for example, a set with 3
          // positions gives 3.
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _item = SetCount(_tmpId,_tmpName,_tmpCreatedAt,_tmpFromMatch,_tmpBottomName,_tmpTopName,_tmpMatchLength,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one set by id and reads only the first row that step returns.
   */
  public override suspend fun set(id: Long): PositionSetEntity? {
    val _sql: String = "SELECT * FROM position_sets WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // With SELECT *, the column order follows the table, so each index is found by name.
        // getColumnIndexOrThrow throws if the table lacks a column, before any row is read.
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
          // When no row has that id, the result is null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rewrites every field of the row whose id equals s.id. Any row count that handle reports is not
   * passed on.
   */
  public override suspend fun updateSet(s: PositionSetEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPositionSetEntity.handle(_connection, s)
  }

  public override suspend fun positions(setId: Long): List<SetPositionEntity> {
    // Positions come back in ascending number order, and rows that share a number have no fixed
    // order among them.
    val _sql: String = "SELECT * FROM set_positions WHERE setId = ? ORDER BY number"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, setId)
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
        // Each row becomes one entity, with the three plain flags and lastNeutral read back as
        // non-zero tests.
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
          // A NULL lastRight stays null, 0 gives false and any other value gives true, which
          // mirrors how the adapters bind it.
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
   * Finds one position by its own id, not by set, and maps it the same way as positions.
   */
  public override suspend fun position(id: Long): SetPositionEntity? {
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
        // Only the first row is read; when none matches, the result is null.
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

  public override suspend fun analyzed(): List<SetPositionEntity> {
    // Returns every position with stored analysis across all sets, in no order the query fixes. An
    // empty analysis string still counts, because only NULL is excluded.
    val _sql: String = "SELECT * FROM set_positions WHERE analysis IS NOT NULL"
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
   * Unlike setAnalysis and setLast, this rewrites every column, including analysis and played, so
   * each field of p replaces the stored value.
   */
  public override suspend fun updatePosition(p: SetPositionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfSetPositionEntity.handle(_connection, p)
  }

  /**
   * Writes only the analysis column. The parameter is non-null, so this method can set the
   * analysis but never clear it, and an unknown id updates nothing.
   */
  public override suspend fun setAnalysis(id: Long, analysis: String): Unit {
    val _sql: String = "UPDATE set_positions SET analysis = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, analysis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        // An UPDATE yields no rows, so one step runs it to completion; the number of rows changed
        // is not checked.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes lastRight, lastNeutral and lastAnswer in one statement and leaves analysis, played and
   * the other columns as they are.
   */
  public override suspend fun setLast(id: Long, right: Boolean, neutral: Boolean, answer: String?): Unit {
    val _sql: String = "UPDATE set_positions SET lastRight = ?, lastNeutral = ?, lastAnswer = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // right is non-null here, so this call always stores 0 or 1. Only the insert and update
        // adapters can write NULL into lastRight.
        val _tmp: Int = if (right) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        val _tmp_1: Int = if (neutral) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        _argIndex = 3
        // A null answer writes NULL into lastAnswer rather than keeping the old text.
        if (answer == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, answer)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every position of the set in one statement and does not touch position_sets. A set id
   * with no positions deletes nothing.
   */
  public override suspend fun deletePositionsOf(setId: Long): Unit {
    val _sql: String = "DELETE FROM set_positions WHERE setId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, setId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This statement deletes only the position_sets row and names no set_positions rows.
   */
  public override suspend fun deleteSetOnly(id: Long): Unit {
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
   * Runs SetDao's own deleteSet body in one transaction, so the writes it makes either all commit
   * or all roll back together.
   */
  public override suspend fun deleteSet(id: Long): Unit = performInTransactionSuspending(__db) {
    super@SetDao_Impl.deleteSet(id)
  }
  /**
   * No type converters are required: each column maps to a Long, a String, or a Boolean converted
   * inline by the code above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
