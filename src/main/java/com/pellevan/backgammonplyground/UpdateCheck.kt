/*
 * Asks the update feed for the newest release and compares it with this build's version. The feed
 * is a small JSON document ({"version", "notes", "url"}) at the address in the system property
 * update.feed, which defaults to the maker's address; a try points it at a file served on this
 * machine. check blocks, so callers run it on the IO dispatcher.
 */
package com.pellevan.backgammonplyground

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object UpdateCheck {
    const val DEFAULT_FEED = "https://updates.example/backgammonplyground/desktop.json"

    @Serializable
    data class Release(val version: String, val notes: String = "", val url: String)

    sealed class Result {
        data class UpToDate(val current: String) : Result()
        data class Available(val current: String, val latest: Release) : Result()
        data class Failed(val reason: String) : Result()
    }

    private val json = Json { ignoreUnknownKeys = true }

    /** The version part of the build label: "0.5.1 (A0.10.9)" gives "0.5.1". */
    private val current get() = BuildConfig.VERSION_NAME.substringBefore(' ')

    fun check(feed: String = System.getProperty("update.feed") ?: DEFAULT_FEED): Result = try {
        val conn = URI(feed).toURL().openConnection()
        conn.connectTimeout = 5_000
        conn.readTimeout = 5_000
        if (conn is HttpURLConnection && conn.responseCode != 200) {
            Result.Failed("the server answered ${conn.responseCode}")
        } else {
            val latest = json.decodeFromString<Release>(conn.getInputStream().use { it.readBytes().decodeToString() })
            if (newer(latest.version, current)) Result.Available(current, latest) else Result.UpToDate(current)
        }
    } catch (e: Exception) {
        Result.Failed(e.message ?: e.javaClass.simpleName)
    }

    /** Compares dotted version numbers part by part; a missing part counts as 0. */
    private fun newer(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}
