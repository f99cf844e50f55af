/*
 * Overwrites every column of the matches row whose id equals the entity's id. bind fills the 22
 * SET parameters in column order and then binds the id again at index 23 for the WHERE clause, so
 * adding a column means shifting that final index. The UPDATE has no conflict clause, so SQLite's
 * default ABORT applies and a constraint violation fails the statement with an error.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class MatchUpdateAdapter : EntityDeleteOrUpdateAdapter<MatchEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `matches` SET `id` = ?,`startedAt` = ?,`finishedAt` = ?,`length` = ?,`cpuLevel` = ?,`useCube` = ?,`jacoby` = ?,`crawford` = ?,`humanScore` = ?,`cpuScore` = ?,`winner` = ?,`status` = ?,`games` = ?,`eloBefore` = ?,`eloAfter` = ?,`humanPerformance` = ?,`cpuPerformance` = ?,`inStats` = ?,`recordsCleared` = ?,`imported` = ?,`blundersBoth` = ?,`favourite` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: MatchEntity) {
    // The id is written back to itself, so this adapter never changes the key, and the row is
    // chosen by the same value at index 23.
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.startedAt)
    // A null finishedAt, or any other null field here, clears the stored value to NULL because the
    // update writes every column.
    val _tmpFinishedAt: Long? = entity.finishedAt
    if (_tmpFinishedAt == null) {
      statement.bindNull(3)
    } else {
      statement.bindLong(3, _tmpFinishedAt)
    }
    statement.bindLong(4, entity.length.toLong())
    statement.bindText(5, entity.cpuLevel)
    // Booleans become 1 or 0, so useCube true binds 1 and crawford false binds 0.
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
    // If no row matches, nothing is updated and no error occurs.
    statement.bindLong(23, entity.id)
  }
}
