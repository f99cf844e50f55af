/*
 * Rewrites every column of an existing positions row from a PositionEntity, matching the row by
 * id. bind fills placeholders 1 to 19 in the same order and with the same conversions as the
 * insert, then binds the id again for the WHERE clause, so the SET list, the bind order and the
 * key must stay in step with the query.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class PositionUpdateAdapter() : EntityDeleteOrUpdateAdapter<PositionEntity>() {
  /**
   * id is set to the same value it is matched on, so the key never changes, and an entity whose id
   * matches no row updates nothing. OR ABORT makes a constraint conflict fail the statement.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `positions` SET `id` = ?,`xgid` = ?,`doubled` = ?,`beavers` = ?,`note` = ?,`source` = ?,`savedAt` = ?,`analysis` = ?,`myAnswer` = ?,`lastRight` = ?,`labels` = ?,`played` = ?,`lastAnswer` = ?,`quizRight` = ?,`quizWrong` = ?,`quizNeutral` = ?,`lastNeutral` = ?,`lastTrend` = ?,`learnedAt` = ? WHERE `id` = ?"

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
    // Every column is overwritten, so a null lastRight clears the stored value to NULL rather than
    // keeping the old one.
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
    // learnedAt is bound as a long when present, so a null value in the entity also wipes any
    // stored time.
    val _tmpLearnedAt: Long? = entity.learnedAt
    if (_tmpLearnedAt == null) {
      statement.bindNull(19)
    } else {
      statement.bindLong(19, _tmpLearnedAt)
    }
    // Key for the WHERE clause
    statement.bindLong(20, entity.id)
  }
}
