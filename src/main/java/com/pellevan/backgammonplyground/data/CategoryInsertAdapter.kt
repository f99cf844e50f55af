/*
 * Binds a CategoryEntity into one INSERT on categories. As with the other inserts, an id of 0
 * becomes NULL through nullif and a constraint conflict aborts.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class CategoryInsertAdapter() : EntityInsertAdapter<CategoryEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `categories` (`id`,`name`,`sort`,`filter`,`autoAdd`) VALUES (nullif(?, 0),?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindLong(3, entity.sort)
    // A missing filter is stored as NULL, and autoAdd is stored as 1 or 0.
    val _tmpFilter: String? = entity.filter
    if (_tmpFilter == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpFilter)
    }
    val _tmp: Int = if (entity.autoAdd) 1 else 0
    statement.bindLong(5, _tmp.toLong())
  }
}
