/*
 * Moves the schema to version 8 by adding two nullable text columns to games and three quiz
 * columns to positions.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("CLASS_NAME", "SpellCheckingInspection")
class AppDatabase_AutoMigration_7_8_Impl : Migration {
  public constructor() : super(7, 8)

  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `games` ADD COLUMN `originalRecord` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `games` ADD COLUMN `originalSummary` TEXT DEFAULT NULL")
    // The two new NOT NULL counters need the 0 default so existing positions stay valid, while
    // lastTrend may stay NULL.
    connection.execSQL("ALTER TABLE `positions` ADD COLUMN `quizNeutral` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `positions` ADD COLUMN `lastNeutral` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `positions` ADD COLUMN `lastTrend` TEXT DEFAULT NULL")
  }
}
