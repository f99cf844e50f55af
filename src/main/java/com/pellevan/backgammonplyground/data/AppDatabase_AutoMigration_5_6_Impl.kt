/*
 * Moves the schema to version 6 by adding a nullable learnedAt integer to positions, which starts
 * as NULL on existing rows.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("CLASS_NAME", "SpellCheckingInspection")
class AppDatabase_AutoMigration_5_6_Impl : Migration {
  public constructor() : super(5, 6)

  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `positions` ADD COLUMN `learnedAt` INTEGER DEFAULT NULL")
  }
}
