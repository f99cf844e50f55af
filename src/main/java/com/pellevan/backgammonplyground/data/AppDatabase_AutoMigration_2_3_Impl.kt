/*
 * Moves the schema to version 3 by adding flag and text columns to four tables. SQLite requires a
 * default for an added NOT NULL column, so existing rows get 0 or an empty string. The nullable
 * filter starts as NULL.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("CLASS_NAME", "SpellCheckingInspection")
class AppDatabase_AutoMigration_2_3_Impl : Migration {
  public constructor() : super(2, 3)

  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `matches` ADD COLUMN `imported` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `matches` ADD COLUMN `blundersBoth` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `blunders` ADD COLUMN `opponent` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `positions` ADD COLUMN `labels` TEXT NOT NULL DEFAULT ''")
    connection.execSQL("ALTER TABLE `categories` ADD COLUMN `filter` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `categories` ADD COLUMN `autoAdd` INTEGER NOT NULL DEFAULT 0")
  }
}
