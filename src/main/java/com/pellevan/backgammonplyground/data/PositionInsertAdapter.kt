/*
 * Binds one PositionEntity to a single INSERT on the positions table: Room calls createQuery for
 * the SQL and bind once per entity to fill its nineteen placeholders. Placeholder numbers in bind
 * follow the column list in the query, so adding or moving a column means changing both together.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class PositionInsertAdapter() : EntityInsertAdapter<PositionEntity>() {
  /**
   * OR ABORT makes a constraint conflict, such as a duplicate id, fail the statement instead of
   * replacing the row. nullif(?, 0) turns an id of 0 into NULL so the key is left to the database,
   * while any other id is inserted as given.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `positions` (`id`,`xgid`,`doubled`,`beavers`,`note`,`source`,`savedAt`,`analysis`,`myAnswer`,`lastRight`,`labels`,`played`,`lastAnswer`,`quizRight`,`quizWrong`,`quizNeutral`,`lastNeutral`,`lastTrend`,`learnedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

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
