/*
 * Moves the schema to version 4 by adding two nullable text columns to positions. Existing rows
 * start with NULL in both.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("CLASS_NAME", "SpellCheckingInspection")
class AppDatabase_AutoMigration_3_4_Impl : Migration {
  public constructor() : super(3, 4)

  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `positions` ADD COLUMN `played` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `positions` ADD COLUMN `lastAnswer` TEXT DEFAULT NULL")
  }
}
