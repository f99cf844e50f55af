/*
 * Runs one VACUUM statement and returns whatever its single step call reports.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.Transactor

suspend fun vacuumDatabase(transactor: Transactor): Boolean = transactor.usePrepared("VACUUM") { it.step() }
