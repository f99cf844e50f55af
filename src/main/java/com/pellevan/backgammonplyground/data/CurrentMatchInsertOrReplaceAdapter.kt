/*
 * Saves JSON text under a numbered slot. OR REPLACE deletes any row that conflicts on a unique key
 * before inserting, so rewriting a keyed slot keeps only the newest JSON.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class CurrentMatchInsertOrReplaceAdapter : EntityInsertAdapter<CurrentMatchEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `current_match` (`slot`,`json`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CurrentMatchEntity) {
    statement.bindLong(1, entity.slot.toLong())
    statement.bindText(2, entity.json)
  }
}
