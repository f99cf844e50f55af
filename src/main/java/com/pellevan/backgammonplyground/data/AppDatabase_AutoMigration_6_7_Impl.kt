/*
 * Moves the schema to version 7 by adding a marked flag to blunders, which defaults to 0 on
 * existing rows.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("CLASS_NAME", "SpellCheckingInspection")
class AppDatabase_AutoMigration_6_7_Impl : Migration {
  public constructor() : super(6, 7)

  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `blunders` ADD COLUMN `marked` INTEGER NOT NULL DEFAULT 0")
  }
}
