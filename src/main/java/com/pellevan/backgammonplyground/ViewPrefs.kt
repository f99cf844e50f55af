/*
 * Stores two on/off view flags in a properties file, with load reading back what save wrote; a
 * read failure gives both flags on, and write failures are swallowed.
 */
package com.pellevan.backgammonplyground

import java.io.File
import java.util.Properties

/** Open/closed UI panels, persisted so they are restored on the next launch. */
object ViewPrefs {

    data class Saved(val panel: Boolean = true, val toolbar: Boolean = true)

    private val file: File get() = DataDirs.file("view.properties")

    fun load(): Saved = try {
        val p = Properties()
        file.inputStream().use { p.load(it) }
        /**
         * Any value but the literal false, including a missing key, counts as true.
         */
        Saved(
            panel = p.getProperty("panel") != "false",
            toolbar = p.getProperty("toolbar") != "false",
        )
    } catch (_: Throwable) {
        Saved()
    }

    fun save(s: Saved) {
        try {
            val p = Properties()
            p["panel"] = s.panel.toString()
            p["toolbar"] = s.toolbar.toString()
            file.outputStream().use { p.store(it, "Backgammon PlyGround view") }
        } catch (_: Throwable) { }
    }
}
