/*
 * Keeps a size-capped text log in the app's logs folder and turns it into an error report. init
 * must run first, because it sets the folder and installs the crash handler; until then every
 * write silently does nothing. i and error both go through write, which trims the file and appends
 * one stamped line under the object's lock. saveReport copies the log behind a settings and GPU
 * header under that same lock, and sendReport builds on it to open a prefilled mail.
 */
package com.pellevan.backgammonplyground

import java.awt.Desktop
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

object AppLog {
    /**
     * Once the file passes this many bytes, write cuts it to about half before appending.
     */
    private const val MAX_BYTES = 1_048_576          // keep the log small
    /**
     * This is the longest message i keeps, in characters; error never cuts its messages or traces.
     */
    private const val MAX_ENTRY = 4_000
    const val SUPPORT_EMAIL = "support@app.example"

    /**
     * This stays null until init runs, so file is null too and write returns early.
     */
    private var dir: File? = null
    private val file get() = dir?.let { File(it, "app.log") }
    /**
     * The formatter is used only inside the synchronized write, because SimpleDateFormat is not
     * thread-safe.
     */
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT)

    /** Called with the exception when an uncaught crash is logged. */
    @Volatile var onCrash: ((Throwable) -> Unit)? = null

    /** Supplies the current settings as text for the error report. */
    @Volatile var settingsText: (suspend () -> String)? = null

    /** Supplies the GPU / graphics report; read on demand when a report is written. */
    @Volatile var gpuText: (() -> String)? = null

    fun init() {
        dir = DataDirs.dir("logs")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The earlier handler is called last, so the crash is logged and onCrash runs before it.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            error("CRASH on ${t.name}", e)
            onCrash?.invoke(e)
            previous?.uncaughtException(t, e)
        }
        i("App started: ${BuildConfig.VERSION_NAME}")
    }

    /**
     * Example: a 5,000-character message is stored as its first 4,000 characters followed by "
     * [cut]".
     */
    fun i(message: String) = write("I", if (message.length > MAX_ENTRY) message.take(MAX_ENTRY) + " [cut]" else message)

    fun error(message: String, e: Throwable? = null) {
        val trace = e?.let { StringWriter().also { w -> it.printStackTrace(PrintWriter(w)) }.toString() }
        write("E", if (trace == null) message else message + "\n" + trace)
    }

    @Synchronized
    private fun write(level: String, message: String) {
        val f = file ?: return
        // Any IO failure is swallowed here, so logging never throws to the caller.
        runCatching {
            // Example: for a 1,100,000-byte file, the last 524,288 characters are kept, minus the
            // partial line before the first newline, with a marker line in front.
            if (f.length() > MAX_BYTES) {
                // Keep roughly the newest half, starting on a clean line.
                f.writeText("[older entries removed]\n" + f.readText().takeLast(MAX_BYTES / 2).substringAfter('\n'))
            }
            f.appendText("${stamp.format(Date())} $level $message\n")
        }
    }

    /**
     * Writes a copy of the log (with the current settings and GPU report in a
     * header) to the reports dir and returns it. Previous copies are removed
     * first, so that dir only ever holds the latest one; the live log is left
     * untouched.
     */
    fun saveReport(): File {
        val reportsDir = DataDirs.dir("reports")
        // This shadows the log's formatter and only has minute resolution.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(Date())
        val out = File(reportsDir, "plyground-log-$stamp.txt")

        reportsDir.listFiles()?.forEach { it.delete() }

        // The settings supplier may suspend and gets at most 2 seconds; a timeout, a missing
        // supplier or an exception all give "(not available)".
        val settings = runCatching {
            runBlocking {
                withTimeoutOrNull(2_000) {
                    settingsText?.invoke()
                }
            }
        }.getOrNull() ?: "(not available)\n"

        // Unlike the settings, a failing GPU supplier leaves its exception text in the report.
        val gpu = runCatching {
            gpuText?.invoke() ?: "(not available)\n"
        }.getOrElse { "(not available: $it)\n" }

        val header = buildString {
            append("Settings\n")
            append(settings)
            append("\n")
            append("--- GPU ---\n")
            append(gpu)
            append("\n")
            append("--- Log ---\n")
        }
        // This uses the same lock as write, so the log cannot be trimmed or appended to while it
        // is copied.
        synchronized(this) {
            val logText = file?.takeIf { it.exists() }?.readText() ?: "(empty log)\n"
            out.writeText(header + logText)
        }
        return out
    }

    /**
     * Creates a fresh snapshot, then opens the user's mail client with a
     * prefilled mailto: pointing at SUPPORT_EMAIL. Returns the snapshot file.
     */
    fun sendReport(): File {
        // The line is logged before the snapshot, so it already appears in the copied log.
        i("Error report opened")
        val out = saveReport()
        val body = """
            |What happened, and what did you do just before?
            |
            |
            |---
            |Backgammon PlyGround ${BuildConfig.VERSION_NAME}
            |${System.getProperty("os.name")} ${System.getProperty("os.version")}, ${System.getProperty("os.arch")}
            |Please attach the log: ${out.path}
        """.trimMargin()
        val subject = "Backgammon PlyGround error report (${BuildConfig.VERSION_NAME})"
        // If the mail client cannot be opened, the failure is logged and the snapshot is still
        // returned.
        runCatching {
            val uri = "mailto:${SUPPORT_EMAIL}?subject=${encodeUri(subject)}&body=${encodeUri(body)}"
            Desktop.getDesktop().mail(URI(uri))
        }.onFailure { error("Could not open the mail client", it) }
        return out
    }
}
