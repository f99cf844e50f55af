/*
 * Overwrites all columns of the blunders row that matches the entity's id, and aborts on a
 * constraint conflict. bind sets 11 values and then repeats the id at index 12 for the WHERE
 * clause.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class BlunderUpdateAdapter : EntityDeleteOrUpdateAdapter<BlunderEntity>() {
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `blunders` SET `id` = ?,`matchId` = ?,`gameNumber` = ?,`decisionIndex` = ?,`playedAt` = ?,`matchLength` = ?,`cpuLevel` = ?,`error` = ?,`record` = ?,`opponent` = ?,`marked` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: BlunderEntity) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.matchId)
    statement.bindLong(3, entity.gameNumber.toLong())
    statement.bindLong(4, entity.decisionIndex.toLong())
    statement.bindLong(5, entity.playedAt)
    statement.bindLong(6, entity.matchLength.toLong())
    statement.bindText(7, entity.cpuLevel)
    statement.bindDouble(8, entity.error.toDouble())
    statement.bindText(9, entity.record)
    // The opponent and marked fields bind 1 for true and 0 for false.
    val _tmp: Int = if (entity.opponent) 1 else 0
    statement.bindLong(10, _tmp.toLong())
    val _tmp_1: Int = if (entity.marked) 1 else 0
    statement.bindLong(11, _tmp_1.toLong())
    // The id is bound a second time to pick the row, and if no row has that id nothing is updated
    // and no error is raised.
    statement.bindLong(12, entity.id)
  }
}
