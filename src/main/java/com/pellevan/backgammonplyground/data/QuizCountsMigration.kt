/*
 * Runs after Room's automatic schema change to fill the quizRight and quizWrong columns of
 * positions from their lastRight flag.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.migration.AutoMigrationSpec
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

/**
 * Seeds the quiz right/wrong counts from each position's last recorded answer.
 */
class QuizCountsMigration : AutoMigrationSpec {

    override fun onPostMigrate(connection: SQLiteConnection) {
        // Rows whose lastRight is neither 1 nor 0, such as NULL, match neither update and keep the
        // value the schema change gave them.
        connection.execSQL("UPDATE positions SET quizRight = 1 WHERE lastRight = 1")
        connection.execSQL("UPDATE positions SET quizWrong = 1 WHERE lastRight = 0")
    }
}
