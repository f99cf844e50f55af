/*
 * The sync engine reaches the app only through these callbacks. They supply the device's identity
 * and version, read and store prefs and the library limit, and ask the user what to do when the
 * library exceeds that limit. log and stage default to doing nothing, so a host may skip them.
 */
package com.pellevan.backgammonplyground.data.sync

/** What the sync engine needs from the app. */
interface SyncHost {
    /** This installation's machine id. */
    suspend fun deviceId(): String

    /** This device's name. */
    val deviceName: String

    /** A line for the sync log. No-op by default. */
    fun log(text: String) {}

    /** Reports the current step. No-op by default. */
    fun stage(text: String) {}

    val appVersion: String

    suspend fun prefs(): Prefs
    suspend fun savePrefs(prefs: Prefs)

    suspend fun libraryMax(): Int
    suspend fun libraryCount(): Int

    /** Stores the library's size limit. */
    suspend fun setLibraryMax(max: Int)

    /** Asks what to do when the library holds more records than the limit allows. */
    suspend fun askCap(total: Int, max: Int): CapChoice

    /** Called once a sync has applied its changes. */
    suspend fun applied()
}
