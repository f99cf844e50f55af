/*
 * Inserts one GameEntity into the games table using 13 positional parameters. bind fills them in
 * the same order as the column list, and a constraint conflict aborts the statement and raises an
 * error.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class GameInsertOrAbortAdapter : EntityInsertAdapter<GameEntity>() {
  /**
   * An id of 0 becomes NULL through nullif, so SQLite assigns the key when id is the integer
   * primary key, and any other id is stored as given.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `games` (`id`,`matchId`,`number`,`finishedAt`,`winner`,`winType`,`points`,`summary`,`record`,`scoreBeforeHuman`,`scoreBeforeCpu`,`originalRecord`,`originalSummary`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: GameEntity) {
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
    // Only the two original fields may be null, and when absent they bind NULL instead of text.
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
  }
}
