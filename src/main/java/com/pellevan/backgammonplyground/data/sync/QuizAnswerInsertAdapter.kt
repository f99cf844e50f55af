/*
 * Inserts QuizAnswerEntity values into quiz_answers. A clash on a unique key aborts the statement
 * with an error, rather than replacing or skipping the row.
 */
package com.pellevan.backgammonplyground.data.sync

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.pellevan.backgammonplyground.data.QuizAnswerEntity

@Suppress("ClassName")
public class `QuizAnswerInsertAdapter` : EntityInsertAdapter<QuizAnswerEntity>() {
  // nullif(?, 0) turns an id of 0 into NULL so the database assigns a new one
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `quiz_answers` (`id`,`at`,`positionId`,`verdict`,`error`,`cube`,`match`,`answer`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: QuizAnswerEntity) {
    // Any nonzero id is written exactly as given.
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.at)
    statement.bindLong(3, entity.positionId)
    statement.bindText(4, entity.verdict)
    statement.bindDouble(5, entity.error)
    // cube and match are stored as 1 for true and 0 for false.
    val _tmp: Long = if (entity.cube) 1L else 0L
    statement.bindLong(6, _tmp)
    val _tmp_1: Long = if (entity.match) 1L else 0L
    statement.bindLong(7, _tmp_1)
    // A null answer is written as SQL NULL rather than as text.
    val _tmpAnswer: String? = entity.answer
    if (_tmpAnswer == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpAnswer)
    }
  }
}
