/*
 * Upgrades a version-8 database straight to version 13 in one step by running fixed SQL
 * statements, in order, on the connection Room hands to migrate; the resulting tables and indices
 * have to match the schema Room expects for version 13.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Schema migration from v8 to v13: adds `matches.favourite` and creates the
 * `quiz_answers`, `position_sets` and `set_positions` tables with their indices.
 */
class AppDatabase_AutoMigration_8_13_Impl : Migration(8, 13) {
    override fun migrate(connection: SQLiteConnection) {
        // SQLite only allows adding a NOT NULL column when a default is given, so every existing
        // match row reads 0 here.
        connection.execSQL("ALTER TABLE `matches` ADD COLUMN `favourite` INTEGER NOT NULL DEFAULT 0")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `quiz_answers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` INTEGER NOT NULL, `positionId` INTEGER NOT NULL, `verdict` TEXT NOT NULL, `error` REAL NOT NULL, `cube` INTEGER NOT NULL, `match` INTEGER NOT NULL, `answer` TEXT)")
        // Each table is created before its indices, and IF NOT EXISTS makes each create a no-op
        // when that object is already present.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_quiz_answers_at` ON `quiz_answers` (`at`)")
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_quiz_answers_positionId` ON `quiz_answers` (`positionId`)")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `position_sets` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `fromMatch` INTEGER NOT NULL, `bottomName` TEXT NOT NULL, `topName` TEXT NOT NULL, `matchLength` INTEGER NOT NULL)")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `set_positions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `setId` INTEGER NOT NULL, `number` INTEGER NOT NULL, `xgid` TEXT NOT NULL, `doubled` INTEGER NOT NULL, `beavers` INTEGER NOT NULL, `bottomDecides` INTEGER NOT NULL, `analysis` TEXT, `lastRight` INTEGER, `lastNeutral` INTEGER NOT NULL, `played` TEXT, `lastAnswer` TEXT)")
        // This index lets queries filtering set_positions by setId avoid a full table scan.
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_set_positions_setId` ON `set_positions` (`setId`)")
    }
}
