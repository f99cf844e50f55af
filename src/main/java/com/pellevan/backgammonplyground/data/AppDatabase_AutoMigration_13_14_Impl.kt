/*
 * Moves the schema to version 14 by adding three sync tables: uids for local rows, per-field
 * timestamps, and a control row carrying a quiet flag.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("CLASS_NAME", "SpellCheckingInspection")
class AppDatabase_AutoMigration_13_14_Impl : Migration {
  public constructor() : super(13, 14)

  override fun migrate(connection: SQLiteConnection) {
    // Each local row of a given kind maps to one uid.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_rows` (`kind` TEXT NOT NULL, `localId` INTEGER NOT NULL, `uid` TEXT NOT NULL, PRIMARY KEY(`kind`, `localId`))")
    // This index serves lookups from a uid back to its local row.
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_rows_kind_uid` ON `sync_rows` (`kind`, `uid`)")
    // A timestamp is kept separately for each field of each synced row.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_times` (`kind` TEXT NOT NULL, `uid` TEXT NOT NULL, `field` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`kind`, `uid`, `field`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_control` (`id` INTEGER NOT NULL, `quiet` INTEGER NOT NULL, PRIMARY KEY(`id`))")
  }
}
