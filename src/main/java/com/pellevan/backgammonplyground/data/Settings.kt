/*
 * Holds the fresh-install settings and helpers that decode the recorded GPU check, map depth codes
 * forward and render settings as text. The GPU check is one string: a setting, a '|', then a key.
 * Both gpuSetting and gpuOffReason parse that string and accept the key only through
 * gpuCheckValid, which compares it with the gpuCheckKey built from the network, processor
 * architecture and CPU name.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.cpuName
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.GameSearch.Companion.isTRoller
import com.pellevan.backgammonplyground.core.MoveFilter
import com.pellevan.backgammonplyground.core.PureTdNet
import com.pellevan.backgammonplyground.engine.EngineService

/** Number of custom slots. */
const val CUSTOM_SLOTS = 4

/** Settings of a fresh install. */
val NEW_INSTALL = Settings(
    puretdNet = PureTdNet.COMPACT,
    moveFilter = MoveFilter.FAST,
    gpuGames = true,
    lastCustomDepth = Depth(3, MoveFilter.FAST).code,
    lastOtherDepth = Depth(3, MoveFilter.FAST).code,
)
private const val GPU_CODE_102_107 = "17056f7bc687"
// GPU codes whose checks are treated as giving the same games.
private val GPU_CODE_SAME_GAMES = setOf(GPU_CODE_102_107, "3f23f7f327da", "7da79f923330")

// Key naming the GPU code, network, architecture and processor a GPU check was made for.
fun gpuCheckKey(net: PureTdNet) = "g1466371b52f7/${net.name}/${System.getProperty("os.arch")}/${cpuName()}"

// Whether a recorded check key still applies to this network and computer.
fun gpuCheckValid(key: String, net: PureTdNet): Boolean {
    if (key == gpuCheckKey(net)) return true
    if ("1466371b52f7" !in GPU_CODE_SAME_GAMES) return false
    if (key.substringAfter('/') != gpuCheckKey(net).substringAfter('/')) return false
    val code = key.substringBefore('/')
    return code == "g699d23e2258d" || (code.startsWith("g") && code.drop(1) in GPU_CODE_SAME_GAMES) ||
        code.toIntOrNull()?.let { it in 102..104 } == true
}

/** Why GPU game play is off, in plain language; null when it is not requested or a valid setting exists. */
fun Settings.gpuOffReason(net: PureTdNet = this.puretdNet): String? {
    // A valid recorded setting means GPU play is not off, so no reason is given.
    if (!gpuGames || gpuSetting(net) != null) return null
    // Without a '|' the key is empty, which gpuCheckValid rejects unless it matches exactly.
    val key = gpuCheck.substringAfter('|', "")
    return if (gpuCheck.isEmpty()) "never checked"
    else if (!gpuCheckValid(key, net)) "the last check was for other GPU code, network or computer ($key)"
    else "the last check found no exact setting faster than the processor"
}

/** The GPU setting recorded in `gpuCheck`, if its check is still valid; null otherwise. */
fun Settings.gpuSetting(net: PureTdNet = this.puretdNet): EngineService.GpuSetting? {
    // The limit of 2 keeps any later '|' inside the key; text without a '|' gives null.
    val (setting, key) = gpuCheck.split('|', limit = 2).takeIf { it.size == 2 } ?: return null
    if (!gpuCheckValid(key, net)) return null
    // The setting must be exactly two space-separated tokens, for example "1 4" gives
    // GpuSetting(true, "4").
    val (gpuGames, thr2) = setting.split(' ').takeIf { it.size == 2 } ?: return null
    return EngineService.GpuSetting(gpuGames == "1", thr2)
}

/**
 * Negative codes and codes without a search pass through unchanged; a non-TRoller search with
 * games is replaced by the depth 3 FAST code.
 */
fun successorCode(code: Int): Int {
    if (code < 0) return code
    val s = Depth.of(code).search ?: return code
    return if (!s.isTRoller && s.games != 0) Depth(3, MoveFilter.FAST).code else code
}

/** Plain-text summary of the settings, one top-level field per line, without the player name. */
fun settingsReport(s: Settings): String {
    // Relies on the data class toString form "Settings(name=value, ...)".
    val text = s.toString().removePrefix("Settings(").removeSuffix(")")
    val out = StringBuilder()
    var depth = 0
    var start = 0
    // Appends the text from start to end as one line, skipping blanks and the player name and
    // spacing the first '='.
    fun field(end: Int) {
        val f = text.substring(start, end).trim()
        if (f.isNotEmpty() && !f.startsWith("playerName=")) out.append(f.replaceFirst("=", " = ")).append('\n')
    }
    // Split only at commas outside nested brackets.
    for (i in text.indices) {
        // For "a=1, b=X(c=2, d=3)" the comma inside X is at depth 1, so the output is "a = 1" and
        // "b = X(c=2, d=3)".
        when (text[i]) {
            '(', '[', '{' -> depth++
            ')', ']', '}' -> depth--
            ',' -> if (depth == 0) {
                field(i)
                start = i + 1
            }
        }
    }
    // The last field has no trailing comma, so it is written after the loop.
    field(text.length)
    return out.toString()
}
