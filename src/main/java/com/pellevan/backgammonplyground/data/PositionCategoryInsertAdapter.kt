/*
 * Inserts one position-to-category link, binding both ids as given. OR IGNORE means that when the
 * table's constraints reject the row, the insert is skipped with no error instead of failing.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class PositionCategoryInsertAdapter() : EntityInsertAdapter<PositionCategoryEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `position_categories` (`positionId`,`categoryId`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PositionCategoryEntity) {
    statement.bindLong(1, entity.positionId)
    statement.bindLong(2, entity.categoryId)
  }
}
