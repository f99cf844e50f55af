/*
 * Writes one MatchEntity as a new row of the matches table and aborts on any constraint conflict.
 * Room's insert adapter takes the statement text from createQuery, then calls bind to fill its 22
 * positional parameters from the entity, and then runs it. Because of this, the column list and
 * the bind indexes must stay in the same order. Booleans are stored as 1 or 0, and nullable fields
 * are stored as SQL NULL.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class MatchInsertOrAbortAdapter : EntityInsertAdapter<MatchEntity>() {
  /**
   * With OR ABORT, a conflict such as a duplicate id stops this statement, undoes its own changes
   * and raises an error.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `matches` (`id`,`startedAt`,`finishedAt`,`length`,`cpuLevel`,`useCube`,`jacoby`,`crawford`,`humanScore`,`cpuScore`,`winner`,`status`,`games`,`eloBefore`,`eloAfter`,`humanPerformance`,`cpuPerformance`,`inStats`,`recordsCleared`,`imported`,`blundersBoth`,`favourite`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MatchEntity) {
    // Index 1 feeds nullif, which turns an id of 0 into NULL so SQLite assigns a new key when id
    // is the integer primary key. For example, id 0 yields a fresh id, while id 7 is stored as 7.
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
}
