package com.pellevan.backgammonplyground.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PositionDao_Impl(
  __db: RoomDatabase,
) : PositionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPositionEntity: EntityInsertAdapter<PositionEntity>

  private val __insertAdapterOfQuizAnswerEntity: EntityInsertAdapter<QuizAnswerEntity>

  private val __insertAdapterOfCategoryEntity: EntityInsertAdapter<CategoryEntity>

  private val __insertAdapterOfPositionCategoryEntity: EntityInsertAdapter<PositionCategoryEntity>

  private val __updateAdapterOfPositionEntity: EntityDeleteOrUpdateAdapter<PositionEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfPositionEntity = object : EntityInsertAdapter<PositionEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `positions` (`id`,`xgid`,`doubled`,`beavers`,`note`,`source`,`savedAt`,`analysis`,`myAnswer`,`lastRight`,`labels`,`played`,`lastAnswer`,`quizRight`,`quizWrong`,`quizNeutral`,`lastNeutral`,`lastTrend`,`learnedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PositionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.xgid)
        val _tmp: Int = if (entity.doubled) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        val _tmp_1: Int = if (entity.beavers) 1 else 0
        statement.bindLong(4, _tmp_1.toLong())
        statement.bindText(5, entity.note)
        statement.bindText(6, entity.source)
        statement.bindLong(7, entity.savedAt)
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
        val _tmpLastRight: Boolean? = entity.lastRight
        val _tmp_2: Int? = if (_tmpLastRight == null) null else if (_tmpLastRight) 1 else 0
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
        statement.bindLong(14, entity.quizRight.toLong())
        statement.bindLong(15, entity.quizWrong.toLong())
        statement.bindLong(16, entity.quizNeutral.toLong())
        val _tmp_3: Int = if (entity.lastNeutral) 1 else 0
        statement.bindLong(17, _tmp_3.toLong())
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
    this.__insertAdapterOfQuizAnswerEntity = object : EntityInsertAdapter<QuizAnswerEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `quiz_answers` (`id`,`at`,`positionId`,`verdict`,`error`,`cube`,`match`,`answer`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: QuizAnswerEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.at)
        statement.bindLong(3, entity.positionId)
        statement.bindText(4, entity.verdict)
        statement.bindDouble(5, entity.error.toDouble())
        val _tmp: Int = if (entity.cube) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.match) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        val _tmpAnswer: String? = entity.answer
        if (_tmpAnswer == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAnswer)
        }
      }
    }
    this.__insertAdapterOfCategoryEntity = object : EntityInsertAdapter<CategoryEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `categories` (`id`,`name`,`sort`,`filter`,`autoAdd`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.sort.toLong())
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
    this.__insertAdapterOfPositionCategoryEntity = object :
        EntityInsertAdapter<PositionCategoryEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `position_categories` (`positionId`,`categoryId`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PositionCategoryEntity) {
        statement.bindLong(1, entity.positionId)
        statement.bindLong(2, entity.categoryId)
      }
    }
    this.__updateAdapterOfPositionEntity = object : EntityDeleteOrUpdateAdapter<PositionEntity>()
        {
      protected override fun createQuery(): String = "UPDATE OR ABORT `positions` SET `id` = ?,`xgid` = ?,`doubled` = ?,`beavers` = ?,`note` = ?,`source` = ?,`savedAt` = ?,`analysis` = ?,`myAnswer` = ?,`lastRight` = ?,`labels` = ?,`played` = ?,`lastAnswer` = ?,`quizRight` = ?,`quizWrong` = ?,`quizNeutral` = ?,`lastNeutral` = ?,`lastTrend` = ?,`learnedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PositionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.xgid)
        val _tmp: Int = if (entity.doubled) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        val _tmp_1: Int = if (entity.beavers) 1 else 0
        statement.bindLong(4, _tmp_1.toLong())
        statement.bindText(5, entity.note)
        statement.bindText(6, entity.source)
        statement.bindLong(7, entity.savedAt)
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
        val _tmpLastRight: Boolean? = entity.lastRight
        val _tmp_2: Int? = if (_tmpLastRight == null) null else if (_tmpLastRight) 1 else 0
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
        statement.bindLong(14, entity.quizRight.toLong())
        statement.bindLong(15, entity.quizWrong.toLong())
        statement.bindLong(16, entity.quizNeutral.toLong())
        val _tmp_3: Int = if (entity.lastNeutral) 1 else 0
        statement.bindLong(17, _tmp_3.toLong())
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
  }

  public override suspend fun insert(p: PositionEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPositionEntity.insertAndReturnId(_connection, p)
    _result
  }


  public override suspend fun insertAnswer(a: QuizAnswerEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuizAnswerEntity.insert(_connection, a)
  }


  public override suspend fun insertCategory(c: CategoryEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCategoryEntity.insertAndReturnId(_connection, c)
    _result
  }


  public override suspend fun link(l: PositionCategoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPositionCategoryEntity.insert(_connection, l)
  }


  public override suspend fun update(p: PositionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPositionEntity.handle(_connection, p)
  }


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

  public override suspend fun quizAnswers(): List<QuizAnswerEntity> {
    val _sql: String = "SELECT * FROM quiz_answers ORDER BY at"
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
          _item =
              QuizAnswerEntity(_tmpId,_tmpAt,_tmpPositionId,_tmpVerdict,_tmpError,_tmpCube,_tmpMatch,_tmpAnswer)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun quizAnswersOf(id: Long): List<QuizAnswerEntity> {
    val _sql: String = "SELECT * FROM quiz_answers WHERE positionId = ? ORDER BY at"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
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
          _item =
              QuizAnswerEntity(_tmpId,_tmpAt,_tmpPositionId,_tmpVerdict,_tmpError,_tmpCube,_tmpMatch,_tmpAnswer)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun folderLinks(): List<FolderLink> {
    val _sql: String = "SELECT pc.positionId AS positionId, c.name AS name, pc.categoryId AS categoryId FROM position_categories pc JOIN categories c ON c.id = pc.categoryId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPositionId: Int = 0
        val _columnIndexOfName: Int = 1
        val _columnIndexOfCategoryId: Int = 2
        val _result: MutableList<FolderLink> = mutableListOf()
        while (_stmt.step()) {
          val _item: FolderLink
          val _tmpPositionId: Long
          _tmpPositionId = _stmt.getLong(_columnIndexOfPositionId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCategoryId: Long
          _tmpCategoryId = _stmt.getLong(_columnIndexOfCategoryId)
          _item = FolderLink(_tmpPositionId,_tmpName,_tmpCategoryId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<PositionEntity> {
    val _sql: String = "SELECT * FROM positions WHERE learnedAt IS NULL ORDER BY savedAt DESC"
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
          _item =
              PositionEntity(_tmpId,_tmpXgid,_tmpDoubled,_tmpBeavers,_tmpNote,_tmpSource,_tmpSavedAt,_tmpAnalysis,_tmpMyAnswer,_tmpLastRight,_tmpLabels,_tmpPlayed,_tmpLastAnswer,_tmpQuizRight,_tmpQuizWrong,_tmpQuizNeutral,_tmpLastNeutral,_tmpLastTrend,_tmpLearnedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun inCategory(categoryId: Long): List<PositionEntity> {
    val _sql: String = "SELECT p.* FROM positions p JOIN position_categories c ON c.positionId = p.id WHERE c.categoryId = ? AND p.learnedAt IS NULL ORDER BY p.savedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, categoryId)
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
          _item =
              PositionEntity(_tmpId,_tmpXgid,_tmpDoubled,_tmpBeavers,_tmpNote,_tmpSource,_tmpSavedAt,_tmpAnalysis,_tmpMyAnswer,_tmpLastRight,_tmpLabels,_tmpPlayed,_tmpLastAnswer,_tmpQuizRight,_tmpQuizWrong,_tmpQuizNeutral,_tmpLastNeutral,_tmpLastTrend,_tmpLearnedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun inCategories(ids: List<Long>): List<PositionEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT DISTINCT p.* FROM positions p JOIN position_categories c ON c.positionId = p.id WHERE c.categoryId IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND p.learnedAt IS NULL")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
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
          val _item_1: PositionEntity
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
          _item_1 =
              PositionEntity(_tmpId,_tmpXgid,_tmpDoubled,_tmpBeavers,_tmpNote,_tmpSource,_tmpSavedAt,_tmpAnalysis,_tmpMyAnswer,_tmpLastRight,_tmpLabels,_tmpPlayed,_tmpLastAnswer,_tmpQuizRight,_tmpQuizWrong,_tmpQuizNeutral,_tmpLastNeutral,_tmpLastTrend,_tmpLearnedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun find(xgid: String, doubled: Boolean): PositionEntity? {
    val _sql: String = "SELECT * FROM positions WHERE xgid = ? AND doubled = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, xgid)
        _argIndex = 2
        val _tmp: Int = if (doubled) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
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
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDoubled).toInt()
          _tmpDoubled = _tmp_1 != 0
          val _tmpBeavers: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfBeavers).toInt()
          _tmpBeavers = _tmp_2 != 0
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
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfLastRight)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfLastRight).toInt()
          }
          _tmpLastRight = _tmp_3?.let { it != 0 }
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
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfLastNeutral).toInt()
          _tmpLastNeutral = _tmp_4 != 0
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

  public override suspend fun categories(): List<CategoryCount> {
    val _sql: String = "SELECT c.id, c.name, c.sort, (SELECT COUNT(*) FROM position_categories pc JOIN positions p ON p.id = pc.positionId WHERE pc.categoryId = c.id AND p.learnedAt IS NULL) AS count, c.filter, c.autoAdd FROM categories c ORDER BY c.sort, c.id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = 0
        val _columnIndexOfName: Int = 1
        val _columnIndexOfSort: Int = 2
        val _columnIndexOfCount: Int = 3
        val _columnIndexOfFilter: Int = 4
        val _columnIndexOfAutoAdd: Int = 5
        val _result: MutableList<CategoryCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: CategoryCount
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSort: Int
          _tmpSort = _stmt.getLong(_columnIndexOfSort).toInt()
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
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
          _item = CategoryCount(_tmpId,_tmpName,_tmpSort,_tmpCount,_tmpFilter,_tmpAutoAdd)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allLabels(): List<PositionLabels> {
    val _sql: String = "SELECT id, labels FROM positions WHERE labels != ''"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = 0
        val _columnIndexOfLabels: Int = 1
        val _result: MutableList<PositionLabels> = mutableListOf()
        while (_stmt.step()) {
          val _item: PositionLabels
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLabels: String
          _tmpLabels = _stmt.getText(_columnIndexOfLabels)
          _item = PositionLabels(_tmpId,_tmpLabels)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun categoriesOf(positionId: Long): List<Long> {
    val _sql: String = "SELECT categoryId FROM position_categories WHERE positionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, positionId)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun uncategorized(): Int {
    val _sql: String = "SELECT COUNT(*) FROM positions p WHERE p.learnedAt IS NULL AND NOT EXISTS (SELECT 1 FROM position_categories c WHERE c.positionId = p.id)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun uncategorizedPositions(): List<PositionEntity> {
    val _sql: String =
        "SELECT * FROM positions p WHERE p.learnedAt IS NULL AND NOT EXISTS (SELECT 1 FROM position_categories c WHERE c.positionId = p.id) ORDER BY savedAt DESC"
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
          _item =
              PositionEntity(_tmpId,_tmpXgid,_tmpDoubled,_tmpBeavers,_tmpNote,_tmpSource,_tmpSavedAt,_tmpAnalysis,_tmpMyAnswer,_tmpLastRight,_tmpLabels,_tmpPlayed,_tmpLastAnswer,_tmpQuizRight,_tmpQuizWrong,_tmpQuizNeutral,_tmpLastNeutral,_tmpLastTrend,_tmpLearnedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun learned(): List<PositionEntity> {
    val _sql: String = "SELECT * FROM positions WHERE learnedAt IS NOT NULL ORDER BY learnedAt DESC"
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
          _item =
              PositionEntity(_tmpId,_tmpXgid,_tmpDoubled,_tmpBeavers,_tmpNote,_tmpSource,_tmpSavedAt,_tmpAnalysis,_tmpMyAnswer,_tmpLastRight,_tmpLabels,_tmpPlayed,_tmpLastAnswer,_tmpQuizRight,_tmpQuizWrong,_tmpQuizNeutral,_tmpLastNeutral,_tmpLastTrend,_tmpLearnedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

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

  public override suspend fun deleteAllPositions(): Unit {
    val _sql: String = "DELETE FROM positions"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unlinkAll(): Unit {
    val _sql: String = "DELETE FROM position_categories"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun renameCategory(id: Long, name: String): Unit {
    val _sql: String = "UPDATE categories SET name = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setAutoAdd(id: Long, on: Boolean): Unit {
    val _sql: String = "UPDATE categories SET autoAdd = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (on) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setCategoryFilter(id: Long, filter: String): Unit {
    val _sql: String = "UPDATE categories SET filter = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, filter)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unlinkFolder(id: Long): Unit {
    val _sql: String = "UPDATE categories SET filter = NULL, autoAdd = 0 WHERE id = ?"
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

  public override suspend fun setLabels(id: Long, labels: String): Unit {
    val _sql: String = "UPDATE positions SET labels = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, labels)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setSort(id: Long, sort: Int): Unit {
    val _sql: String = "UPDATE categories SET sort = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sort.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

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

  public override suspend fun setLearned(id: Long, at: Long?): Unit {
    val _sql: String = "UPDATE positions SET learnedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (at == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, at)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
