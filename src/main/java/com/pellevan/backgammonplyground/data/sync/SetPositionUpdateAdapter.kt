/*
 * Writes a SetPositionEntity back over its set_positions row, chosen by id. The id is bound first
 * and again at placeholder 13 for the WHERE clause, so each bind index must match the SET column
 * list. An id with no row updates nothing, and a constraint clash aborts.
 */
package com.pellevan.backgammonplyground.data.sync

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import com.pellevan.backgammonplyground.data.SetPositionEntity

@Suppress("ClassName")
public class `SetPositionUpdateAdapter` : EntityDeleteOrUpdateAdapter<SetPositionEntity>() {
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
