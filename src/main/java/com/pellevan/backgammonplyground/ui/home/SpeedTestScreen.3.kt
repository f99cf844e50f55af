/*
 * Records and estimates engine timing per depth, stored as semicolon-separated
 * "cube,match,code=t/t" entries in settings. timeDepth times each reference position with a
 * 60-second cap, logs a summary, and stores one entry per mode and depth, replacing any older one,
 * only when no position hit the cap. estimateTime reads the entries with the same cube/match
 * prefix. It returns the exact min/max for a measured depth; otherwise it scales the measured
 * depth with the nearest ladder ratio.
 */
package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.ReferencePositions
import com.pellevan.backgammonplyground.data.Settings
import kotlin.math.abs
import kotlin.math.ln

/** Estimated time range (ms) for a depth, or null if nothing was recorded for this mode or it can't be deduced.
 *  Exact if this depth was measured for the same cube/match mode; otherwise inferred from the measured depth
 *  whose ladder ratio is nearest, scaled by the ratio between the two. Records are "cube,match,code=t/t/t". */
fun estimateTime(s: Settings, depth: Depth, cube: Boolean, match: Boolean): Estimate? {
    if (s.speedTestTimes.isBlank()) return null
    // The trailing comma keeps the prefix aligned to whole fields, so the depth code starts right
    // after it.
    val key = "${if (cube) 1 else 0},${if (match) 1 else 0},"
    // One pass: parse every matching "cube,match,code=t/t" entry into (code, times).
    val parsed: List<Pair<Int, List<Double>>> = s.speedTestTimes.split(';').mapNotNull { e ->
        if (!e.startsWith(key)) return@mapNotNull null
        val kv = e.removePrefix(key).split('=')
        if (kv.size != 2) return@mapNotNull null
        // A non-integer code drops the entry; unparseable times are skipped, and an entry left
        // with no times is filtered out next.
        kv[0].toIntOrNull()?.let { code -> code to kv[1].split('/').mapNotNull { it.toDoubleOrNull() } }
    }.filter { it.second.isNotEmpty() }
    if (parsed.isEmpty()) return null
    // A measured depth returns its own min and max, flagged as not inferred.
    parsed.firstOrNull { it.first == depth.code }
        ?.let { e -> return Estimate(e.second.min(), e.second.max(), false) }
    // Not measured: scale the measured depth whose ladder ratio is closest to this one's.
    val full = if (cube) cubeLadder(match, s.gpuGames) else checkerLadder(match, s.gpuGames)
    val ladder = full + full.offered(slow = false)
    val mine = estimateTimeRatio(ladder, depth.code) ?: return null
    // Nearness is the absolute log of the ratio, so a depth twice as slow and one twice as fast
    // tie.
    val nearest = parsed.filter { estimateTimeRatio(ladder, it.first) != null }
        .minByOrNull { abs(ln(estimateTimeRatio(ladder, it.first)!! / mine)) } ?: return null
    // Example: mine 4, nearest ratio 2 gives k 2, so measured 10/30 ms becomes 20/60.
    val k = mine / estimateTimeRatio(ladder, nearest.first)!!
    return Estimate(nearest.second.min() * k, nearest.second.max() * k, true)
}

/** Formats a time in milliseconds for display. */
fun formatMs(ms: Double): String = fmt(ms)

/** Time one depth over the mode's reference positions; return the summary line and record the times
 *  unless a position hit the time cap. */
suspend fun timeDepth(app: PlyGroundApp, depth: Depth, cube: Boolean, match: Boolean): String {
    val what = (if (match) "match" else "unlimited") + " " + (if (cube) "cube" else "checker") + " " + depth.label(cube)
    val times = ReferencePositions.of(cube).map { r ->
        r.difficulty to timeOne(app, r.setup, match, depth.code, 60_000, "$what, ${r.difficulty.label}")
    }
    val out = "Speed test, one level: $what · " + times.joinToString(" · ") { "${it.first.label}=${it.second.ms.joinToString("/") { fmt(it) }}${if (it.second.capped) " (cap)" else ""}" }
    AppLog.i(out)
    // A capped position invalidates the whole set, so nothing is stored, but the summary is still
    // logged and returned.
    if (times.none { it.second.capped }) { // record only if no position hit the cap (capped times are invalid)
        // Including "=" keeps depth code 1 from matching and removing a code 12 record.
        val key = "${if (cube) 1 else 0},${if (match) 1 else 0},${depth.code}="
        val entry = key + times.joinToString("/") { it.second.ms.joinToString("/") { it.toString() } }
        // Replace any earlier record for this mode and depth.
        app.settings.update { s ->
            s.copy(speedTestTimes = (s.speedTestTimes.split(';').filter { it.isNotBlank() && !it.startsWith(key) } + entry).joinToString(";"))
        }
    }
    return out
}
