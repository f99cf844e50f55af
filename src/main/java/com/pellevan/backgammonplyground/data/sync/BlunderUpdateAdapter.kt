/*
 * Rewrites a blunders row from a BlunderEntity, selected by id. Placeholder 12 repeats the id for
 * the WHERE clause, so the SET list and the bind indexes must stay in step. An unknown id updates
 * nothing, and a constraint clash aborts.
 */
package com.pellevan.backgammonplyground.data.sync

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import com.pellevan.backgammonplyground.data.BlunderEntity

@Suppress("ClassName")
public class `BlunderUpdateAdapter` : EntityDeleteOrUpdateAdapter<BlunderEntity>() {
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
    // error is bound as a double, unlike the Int columns, which are widened with toLong.
    statement.bindDouble(8, entity.error)
    statement.bindText(9, entity.record)
    // opponent and marked are stored as 1 or 0.
    val _tmp: Long = if (entity.opponent) 1L else 0L
    statement.bindLong(10, _tmp)
    val _tmp_1: Long = if (entity.marked) 1L else 0L
    statement.bindLong(11, _tmp_1)
    statement.bindLong(12, entity.id)
  }
}
