/*
 * Inserts SyncTimeEntity values into sync_times. A row that clashes on a unique or primary key
 * replaces the existing row.
 */
package com.pellevan.backgammonplyground.data.sync

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ClassName")
public class `SyncTimeInsertAdapter` : EntityInsertAdapter<SyncTimeEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `sync_times` (`kind`,`uid`,`field`,`at`) VALUES (?,?,?,?)"

  /**
   * Placeholders are 1-based and follow createQuery's order: kind, uid and field as text, then at
   * as a long.
   */
  protected override fun bind(statement: SQLiteStatement, entity: SyncTimeEntity) {
    statement.bindText(1, entity.kind)
    statement.bindText(2, entity.uid)
    statement.bindText(3, entity.field)
    statement.bindLong(4, entity.at)
  }
}
