/*
 * Rewrites every column of the games row whose id matches the entity, and aborts the statement
 * with an error on a constraint conflict. bind fills the 13 SET values and then binds the id again
 * for the WHERE clause, for 14 parameters in all.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class GameUpdateAdapter : EntityDeleteOrUpdateAdapter<GameEntity>() {
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `games` SET `id` = ?,`matchId` = ?,`number` = ?,`finishedAt` = ?,`winner` = ?,`winType` = ?,`points` = ?,`summary` = ?,`record` = ?,`scoreBeforeHuman` = ?,`scoreBeforeCpu` = ?,`originalRecord` = ?,`originalSummary` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: GameEntity) {
    // Setting id to its own value leaves the key unchanged, because the same entity.id is bound
    // again at index 14 to find the row.
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.matchId)
    statement.bindLong(3, entity.number.toLong())
    statement.bindLong(4, entity.finishedAt)
    statement.bindLong(5, entity.winner.toLong())
    statement.bindText(6, entity.winType)
    statement.bindLong(7, entity.points.toLong())
    statement.bindText(8, entity.summary)
    statement.bindText(9, entity.record)
    statement.bindLong(10, entity.scoreBeforeHuman.toLong())
    statement.bindLong(11, entity.scoreBeforeCpu.toLong())
    val _tmpOriginalRecord: String? = entity.originalRecord
    if (_tmpOriginalRecord == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpOriginalRecord)
    }
    val _tmpOriginalSummary: String? = entity.originalSummary
    if (_tmpOriginalSummary == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpOriginalSummary)
    }
    // If no row has this id, the update changes nothing and raises no error.
    statement.bindLong(14, entity.id)
  }
}
