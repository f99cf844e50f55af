/*
 * Adds one MatchEntity as a new matches row using a plain INSERT. SQLite's default conflict
 * handling for this is ABORT, so a conflict fails the statement with an error just as OR ABORT
 * would. Room's insert adapter takes the statement text from createQuery and calls bind to fill
 * its 22 positional parameters, so the column list and the indexes must stay aligned.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class MatchInsertAdapter : EntityInsertAdapter<MatchEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `matches` (`id`,`startedAt`,`finishedAt`,`length`,`cpuLevel`,`useCube`,`jacoby`,`crawford`,`humanScore`,`cpuScore`,`winner`,`status`,`games`,`eloBefore`,`eloAfter`,`humanPerformance`,`cpuPerformance`,`inStats`,`recordsCleared`,`imported`,`blundersBoth`,`favourite`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MatchEntity) {
    // Through nullif, an id of 0 is bound as NULL, and SQLite assigns a new key when id is the
    // integer primary key. For example, id 0 yields a fresh id, while id 42 is inserted as 42.
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.startedAt)
    // Nullable fields such as finishedAt, winner, the Elo values and the performance texts bind
    // SQL NULL when absent, rather than a placeholder value.
    val _tmpFinishedAt: Long? = entity.finishedAt
    if (_tmpFinishedAt == null) {
      statement.bindNull(3)
    } else {
      statement.bindLong(3, _tmpFinishedAt)
    }
    statement.bindLong(4, entity.length.toLong())
    statement.bindText(5, entity.cpuLevel)
    // Each boolean is bound as an integer, 1 for true and 0 for false.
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
