/*
 * Binds a QuizAnswerEntity into one INSERT on quiz_answers. nullif turns an id of 0 into NULL so
 * the database supplies the key, and a constraint conflict aborts the statement.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class QuizAnswerInsertAdapter() : EntityInsertAdapter<QuizAnswerEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `quiz_answers` (`id`,`at`,`positionId`,`verdict`,`error`,`cube`,`match`,`answer`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: QuizAnswerEntity) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.at)
    statement.bindLong(3, entity.positionId)
    statement.bindText(4, entity.verdict)
    // error is a floating value and is bound as a double, while cube and match are stored as 1 or
    // 0.
    statement.bindDouble(5, entity.error.toDouble())
    val _tmp: Int = if (entity.cube) 1 else 0
    statement.bindLong(6, _tmp.toLong())
    val _tmp_1: Int = if (entity.match) 1 else 0
    statement.bindLong(7, _tmp_1.toLong())
    val _tmpAnswer: String? = entity.answer
    if (_tmpAnswer == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpAnswer)
    }
  }
}
