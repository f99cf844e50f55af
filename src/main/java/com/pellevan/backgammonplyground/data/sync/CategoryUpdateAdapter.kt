/*
 * Updates a categories row from a CategoryEntity, finding it by the id bound at placeholder 6. An
 * id with no row leaves the table unchanged, and a constraint clash aborts.
 */
package com.pellevan.backgammonplyground.data.sync

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import com.pellevan.backgammonplyground.data.CategoryEntity

@Suppress("ClassName")
public class `CategoryUpdateAdapter` : EntityDeleteOrUpdateAdapter<CategoryEntity>() {
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `categories` SET `id` = ?,`name` = ?,`sort` = ?,`filter` = ?,`autoAdd` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindLong(3, entity.sort.toLong())
    // A null filter is stored as SQL NULL, and autoAdd is stored as 1 or 0.
    val _tmpFilter: String? = entity.filter
    if (_tmpFilter == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpFilter)
    }
    val _tmp: Long = if (entity.autoAdd) 1L else 0L
    statement.bindLong(5, _tmp)
    statement.bindLong(6, entity.id)
  }
}
