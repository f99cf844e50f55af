/*
 * Moves a version-1 schema to version 2 by creating the positions, categories and
 * position_categories tables and an index. IF NOT EXISTS turns each statement into a no-op when
 * the object is already there.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("CLASS_NAME", "SpellCheckingInspection")
class AppDatabase_AutoMigration_1_2_Impl : Migration {
  public constructor() : super(1, 2)

  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `positions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `xgid` TEXT NOT NULL, `doubled` INTEGER NOT NULL, `beavers` INTEGER NOT NULL, `note` TEXT NOT NULL, `source` TEXT NOT NULL, `savedAt` INTEGER NOT NULL, `analysis` TEXT, `myAnswer` TEXT, `lastRight` INTEGER)")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `sort` INTEGER NOT NULL)")
    // The composite key lets each position–category pair appear at most once.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `position_categories` (`positionId` INTEGER NOT NULL, `categoryId` INTEGER NOT NULL, PRIMARY KEY(`positionId`, `categoryId`))")
    // The primary key leads with positionId, so this index serves lookups by category.
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_position_categories_categoryId` ON `position_categories` (`categoryId`)")
  }
}
