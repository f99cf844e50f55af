/*
 * Links a position to a category in position_categories. A pair that clashes with an existing row
 * on a unique key is skipped, which leaves the existing row in place and raises no error.
 */
package com.pellevan.backgammonplyground.data.sync

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.pellevan.backgammonplyground.data.PositionCategoryEntity

@Suppress("ClassName")
public class `PositionCategoryInsertAdapter` : EntityInsertAdapter<PositionCategoryEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `position_categories` (`positionId`,`categoryId`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PositionCategoryEntity) {
    statement.bindLong(1, entity.positionId)
    statement.bindLong(2, entity.categoryId)
  }
}
