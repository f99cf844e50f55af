/*
 * Inserts SyncRowEntity values into sync_rows. A row that clashes with an existing one on a unique
 * or primary key replaces the old row.
 */
package com.pellevan.backgammonplyground.data.sync

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ClassName")
public class `SyncRowInsertAdapter` : EntityInsertAdapter<SyncRowEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `sync_rows` (`kind`,`localId`,`uid`) VALUES (?,?,?)"

  /**
   * Placeholder indexes start at 1 and follow the column list in createQuery.
   */
  protected override fun bind(statement: SQLiteStatement, entity: SyncRowEntity) {
    statement.bindText(1, entity.kind)
    statement.bindLong(2, entity.localId)
    statement.bindText(3, entity.uid)
  }
}
