/*
 * Small desktop helpers for queueing a user message, percent-encoding and decoding mailto text,
 * and reading a CPU name for reports.
 */
package com.pellevan.backgammonplyground

import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

fun showMessage(text: String) {
    DesktopMessages.flow.tryEmit(text)
}

/** Percent-encode for a mailto: URI component (space -> %20, not +). */
fun encodeUri(s: String): String =
    URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")

/** Best-effort CPU model name, for the error-report context; "unknown CPU" when unknown. */
fun cpuName(): String = runCatching {
    if (DataDirs.isWindows) {
        val p = ProcessBuilder("reg", "query",
            "HKLM\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
            "/v", "ProcessorNameString").redirectErrorStream(true).start()
        val out = p.inputStream.reader().readText()
        p.waitFor(3, TimeUnit.SECONDS)
        // The name is the text after REG_SZ on the ProcessorNameString line, and a blank result
        // counts as unknown.
        out.lineSequence().firstOrNull { "ProcessorNameString" in it }
            ?.substringAfter("REG_SZ")?.trim().orEmpty().ifEmpty { null }
    } else {
        // Any failure, such as a missing /proc/cpuinfo outside Linux, ends as "unknown CPU".
        File("/proc/cpuinfo").useLines { lines ->
            lines.firstOrNull { it.startsWith("model name") }
                ?.substringAfter(':')?.trim()
        }
    }
}.getOrNull() ?: "unknown CPU"

/** Decode a mailto: query value back to text. */
fun decodeUri(s: String): String =
    URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)
