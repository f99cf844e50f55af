/*
 * Builds a sync manifest by reading every entity LWW record through the DAO inside its transaction
 * block and pairing those records with caller-supplied preferences.
 */
package com.pellevan.backgammonplyground.data.sync

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class SyncStore(private val dao: SyncDao) {

    // Collects the entries inside a single database transaction and pairs them with the given prefs.
    suspend fun manifest(prefs: Prefs = Prefs()): Manifest {
        // Declared as a var outside the block so the transaction lambda can assign the read
        // result; the empty list remains if the block never assigns it.
        var entries = emptyList<SyncDao.EntityLww>()
        dao.transaction {
            entries = dao.allEntityLww()
        }
        return Manifest(entries = entries, prefs = prefs)
    }
}
