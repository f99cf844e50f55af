/*
 * Overwrites a games row with the fields of a GameEntity, finding the row by id. The id fills both
 * the first SET placeholder and the fourteenth, which feeds the WHERE clause. A constraint clash
 * aborts the update, and an id with no row changes nothing.
 */
package com.pellevan.backgammonplyground.data.sync

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import com.pellevan.backgammonplyground.data.GameEntity

@Suppress("ClassName")
public class `GameUpdateAdapter` : EntityDeleteOrUpdateAdapter<GameEntity>() {
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `games` SET `id` = ?,`matchId` = ?,`number` = ?,`finishedAt` = ?,`winner` = ?,`winType` = ?,`points` = ?,`summary` = ?,`record` = ?,`scoreBeforeHuman` = ?,`scoreBeforeCpu` = ?,`originalRecord` = ?,`originalSummary` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: GameEntity) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.matchId)
    // number, winner, points and both before-scores are Ints widened to Long.
    statement.bindLong(3, entity.number.toLong())
    statement.bindLong(4, entity.finishedAt)
    statement.bindLong(5, entity.winner.toLong())
    statement.bindText(6, entity.winType)
    statement.bindLong(7, entity.points.toLong())
    statement.bindText(8, entity.summary)
    statement.bindText(9, entity.record)
    statement.bindLong(10, entity.scoreBeforeHuman.toLong())
    statement.bindLong(11, entity.scoreBeforeCpu.toLong())
    // Only originalRecord and originalSummary may be null, and a null is written as SQL NULL.
    // summary and record are always bound as text.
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
    statement.bindLong(14, entity.id)
  }
}
