/*
 * Moves the schema to version 5 by adding the quizRight and quizWrong counters to positions, both
 * starting at zero. It then hands the connection to the QuizCountsMigration spec.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("CLASS_NAME", "SpellCheckingInspection")
class AppDatabase_AutoMigration_4_5_Impl : Migration {
  private val callback: AutoMigrationSpec

  public constructor() : super(4, 5) {
    callback = QuizCountsMigration()
  }

  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `positions` ADD COLUMN `quizRight` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `positions` ADD COLUMN `quizWrong` INTEGER NOT NULL DEFAULT 0")
     // This runs only after both columns exist, so the spec can write to them.
     callback.onPostMigrate(connection)
  }
}
