/*
 * Writes a PositionEntity back over its row in positions, finding the row by id. bind fills the 19
 * SET columns in createQuery's order, then binds the id again at placeholder 20 for the WHERE
 * clause. Any column added to the query needs a matching bind at the same index, or every later
 * value shifts by one. An id with no row changes nothing, and a constraint clash aborts the
 * update.
 */
package com.pellevan.backgammonplyground.data.sync

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import com.pellevan.backgammonplyground.data.PositionEntity

@Suppress("ClassName")
public class `PositionUpdateAdapter` : EntityDeleteOrUpdateAdapter<PositionEntity>() {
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
