/*
 * Writes a changed MatchEntity back over its row in matches, finding the row by id. bind fills all
 * 23 placeholders in createQuery's order: first the 22 SET columns, then the id again for the
 * WHERE clause. Adding or reordering a column therefore means changing both the query and the
 * indexes here. If no row has that id, nothing changes, and a constraint clash aborts the
 * statement.
 */
package com.pellevan.backgammonplyground.data.sync

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import com.pellevan.backgammonplyground.data.MatchEntity

@Suppress("ClassName")
public class `MatchUpdateAdapter` : EntityDeleteOrUpdateAdapter<MatchEntity>() {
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
