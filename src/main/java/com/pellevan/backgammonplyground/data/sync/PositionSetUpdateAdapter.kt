/*
 * Updates a position_sets row from a PositionSetEntity, finding it by the id bound again at
 * placeholder 8. No field here is nullable, so every value is bound directly. An unknown id
 * changes nothing, and a constraint clash aborts.
 */
package com.pellevan.backgammonplyground.data.sync

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import com.pellevan.backgammonplyground.data.PositionSetEntity

@Suppress("ClassName")
public class `PositionSetUpdateAdapter` : EntityDeleteOrUpdateAdapter<PositionSetEntity>() {
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `position_sets` SET `id` = ?,`name` = ?,`createdAt` = ?,`fromMatch` = ?,`bottomName` = ?,`topName` = ?,`matchLength` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: PositionSetEntity) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindLong(3, entity.createdAt)
    // fromMatch is stored as 1 or 0, and matchLength is widened to Long.
    val _tmp: Long = if (entity.fromMatch) 1L else 0L
    statement.bindLong(4, _tmp)
    statement.bindText(5, entity.bottomName)
    statement.bindText(6, entity.topName)
    statement.bindLong(7, entity.matchLength.toLong())
    statement.bindLong(8, entity.id)
  }
}
