/*
 * Writes and reads window geometry as one properties file per window name, with load parsing the
 * keys save writes. Load clamps the size to the given minimums and 10000, reads a missing or bad x
 * or y as null, and returns null on any failure.
 */
package com.pellevan.backgammonplyground

import java.io.File
import java.util.Properties

/**
 * Persists a window's size, position and maximized state to a small
 * properties file, so the next launch comes up the same way the user left it.
 * Failures are silently ignored.
 */
object WindowPrefs {

    const val MIN_WIDTH = 900
    const val MIN_HEIGHT = 600

    data class Saved(
        val width: Int,
        val height: Int,
        val x: Int?,
        val y: Int?,
        val maximized: Boolean,
    )

    /**
     * A null name selects the main window's file, while a name such as stats gives
     * window-stats.properties.
     */
    private fun file(name: String?): File =
        DataDirs.file(if (name == null) "window.properties" else "window-$name.properties")

    /** Restore the last saved bounds for the window [name] (null for the main window),
     *  or null when nothing usable is stored. Mirrors [save]. */
    fun load(name: String? = null, minWidth: Int = MIN_WIDTH, minHeight: Int = MIN_HEIGHT): Saved? = try {
        val p = Properties()
        file(name).inputStream().use { p.load(it) }
        /**
         * A missing width makes toInt throw, so load returns null; a stored 500 with the default
         * minimum comes back as 900.
         */
        val w = p.getProperty("width").toInt().coerceIn(minWidth, 10000)
        val h = p.getProperty("height").toInt().coerceIn(minHeight, 10000)
        val x = p.getProperty("x")?.toIntOrNull()
        val y = p.getProperty("y")?.toIntOrNull()
        Saved(w, h, x, y, p.getProperty("maximized") == "true")
    } catch (_: Throwable) {
        null
    }

    /** Persist the window bounds. [name] selects a separate file for auxiliary windows
     *  so they don't overwrite the main window's geometry. */
    fun save(s: Saved, name: String? = null) {
        try {
            val p = Properties()
            p["width"] = s.width.toString()
            p["height"] = s.height.toString()
            p["maximized"] = s.maximized.toString()
            // Absent coordinates are not written, so load reads them back as null.
            if (s.x != null) p["x"] = s.x.toString()
            if (s.y != null) p["y"] = s.y.toString()
            file(name).outputStream().use { p.store(it, "Backgammon PlyGround window") }
        } catch (_: Throwable) {
            // ignore
        }
    }
}
