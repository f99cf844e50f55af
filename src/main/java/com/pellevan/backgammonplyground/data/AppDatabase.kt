/*
 * Declares the Room database that holds matches, games, positions, categories, sets, quiz answers
 * and sync bookkeeping at schema version 14, reached through a chain of auto-migrations. Callers
 * get an instance only through create. It first snapshots an older-schema file with VACUUM INTO
 * before Room can migrate it, then builds Room on the bundled SQLite driver, with queries on the
 * IO dispatcher and a callback that runs the SyncSql statements whenever a connection opens.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.data.sync.SyncControlEntity
import com.pellevan.backgammonplyground.data.sync.SyncDao
import com.pellevan.backgammonplyground.data.sync.SyncRowEntity
import com.pellevan.backgammonplyground.data.sync.SyncSql
import com.pellevan.backgammonplyground.data.sync.SyncTimeEntity
import java.io.File
import kotlinx.coroutines.Dispatchers

/**
 * The app's Room database; build it with [create].
 */
@Database(
    entities = [MatchEntity::class, GameEntity::class, CurrentMatchEntity::class, BlunderEntity::class,
        PositionEntity::class, CategoryEntity::class, PositionCategoryEntity::class,
        QuizAnswerEntity::class, PositionSetEntity::class, SetPositionEntity::class,
        SyncRowEntity::class, SyncTimeEntity::class, SyncControlEntity::class],
    version = 14,
    exportSchema = true,
    autoMigrations = [
        AutoMigration(from = 1, to = 2),
        AutoMigration(from = 2, to = 3),
        AutoMigration(from = 3, to = 4),
        AutoMigration(from = 4, to = 5, spec = QuizCountsMigration::class),
        AutoMigration(from = 5, to = 6),
        AutoMigration(from = 6, to = 7),
        AutoMigration(from = 7, to = 8),
        AutoMigration(from = 8, to = 13),
        AutoMigration(from = 13, to = 14)
    ]
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun matches(): MatchDao
    abstract fun positions(): PositionDao
    abstract fun sets(): SetDao
    abstract fun sync(): SyncDao

    companion object {
        /**
         * File name of the copy of the database as it was before the upgrade, left
         * next to it. Only the first one is kept; an existing copy is never overwritten.
         */
        const val BEFORE_SYNC = "plyground-before-sync.db"

        /**
         * Writes the copy with VACUUM INTO. Everything is caught: a failed copy is
         * only logged.
         */
        private fun keepCopyForOlderVersions(path: String) {
            val db = File(path)
            // The copy goes in the same directory as the database; absoluteFile gives a relative
            // path a parent directory.
            val safetyCopy = File(db.absoluteFile.parentFile, BEFORE_SYNC)
            // A missing database file means there is nothing to preserve, and an existing copy
            // means the first pre-upgrade state must not be replaced.
            if (!db.exists() || safetyCopy.exists()) return
            runCatching {
                BundledSQLiteDriver().open(path).use { conn ->
                    val version = conn.prepare("PRAGMA user_version")
                        .use { it.step(); it.getLong(0) }
                    // Copy only an older schema: 0 is a fresh file and 14 is already current.
                    if (version in 1..13) {
                        // VACUUM INTO takes a quoted string literal, so each single quote is
                        // doubled: a directory named it's becomes 'it''s'.
                        conn.execSQL("VACUUM INTO '${safetyCopy.path.replace("'", "''")}'")
                    }
                }
            }.onFailure { AppLog.error("The copy for going back to 0.4 failed", it) }
        }

        fun create(path: String): AppDatabase {
            keepCopyForOlderVersions(path)
            // Room does not open the file here; migrations and onOpen run on first access, after
            // the copy above has already been taken.
            return Room.databaseBuilder<AppDatabase>(path) { AppDatabase_Impl() }
                .setDriver(BundledSQLiteDriver())
                .setQueryCoroutineContext(Dispatchers.IO)
                .addCallback(object : RoomDatabase.Callback() {
                    // This runs on every open, not only at creation or upgrade, so each statement
                    // in SyncSql.onOpen is applied again on each launch.
                    override fun onOpen(connection: SQLiteConnection) {
                        // Extra statements run on every open.
                        SyncSql.onOpen.forEach { connection.execSQL(it) }
                    }
                })
                .build()
        }
    }
}
