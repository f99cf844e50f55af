/*
 * Resolves one per-user data folder once, on first use, and hands out paths inside it. dir also
 * creates the subfolder, but file does not.
 */
package com.pellevan.backgammonplyground

import java.io.File

/**
 * Where the app keeps its data:
 *
 * - Linux:   `$XDG_DATA_HOME/BackgammonPlyGround` (default `~/.local/share/...`)
 * - Windows: `%LOCALAPPDATA%\BackgammonPlyGround`  (i.e. `C:\Users\X\AppData\Local\...`)
 *
 * Everything lives in one labelled folder.
 */
object DataDirs {
    val isWindows: Boolean = ( System.getProperty("os.name") ?: "" ).startsWith("Windows")

    /** The per-app data folder, created if missing. */
    val data: File by lazy {
        // XDG_DATA_HOME wins on every OS, Windows included. LOCALAPPDATA counts only on Windows,
        // and otherwise the folder falls back to ~/.local/share under the home directory.
        val xdg = System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }
            ?.let { File(it) }
            ?: System.getenv("LOCALAPPDATA")?.takeIf { isWindows && it.isNotBlank() }
                ?.let { File(it) }
            ?: File(System.getProperty("user.home"), ".local/share")
        File(xdg, "BackgammonPlyGround").apply { mkdirs() }
    }

    fun file(name: String): File = File(data, name)

    fun dir(name: String): File = File(data, name).apply { mkdirs() }
}
