/*
 * Inserts one BlunderEntity into the blunders table. OR IGNORE skips a row that breaks a UNIQUE or
 * primary key constraint, so the existing row stays untouched and the call still succeeds without
 * an error.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class BlunderInsertOrIgnoreAdapter : EntityInsertAdapter<BlunderEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `blunders` (`id`,`matchId`,`gameNumber`,`decisionIndex`,`playedAt`,`matchLength`,`cpuLevel`,`error`,`record`,`opponent`,`marked`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: BlunderEntity) {
    // An id of 0 is turned into NULL by nullif, which lets SQLite pick the key when id is the
    // integer primary key.
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.matchId)
    statement.bindLong(3, entity.gameNumber.toLong())
    statement.bindLong(4, entity.decisionIndex.toLong())
    statement.bindLong(5, entity.playedAt)
    statement.bindLong(6, entity.matchLength.toLong())
    statement.bindText(7, entity.cpuLevel)
    statement.bindDouble(8, entity.error)
    statement.bindText(9, entity.record)
    val _tmp: Int = if (entity.opponent) 1 else 0
    statement.bindLong(10, _tmp.toLong())
    val _tmp_1: Int = if (entity.marked) 1 else 0
    statement.bindLong(11, _tmp_1.toLong())
  }
}
