/*
 * Builds opponent key strings and reads them back into a CPU level, mistake rate, engine, display
 * label, table name and Elo rating. key and levelKey write CPU keys, while parse and engine read
 * them back and fall back to defaults for unknown or malformed parts. The label, name and rating
 * functions first check importedName and parse only CPU keys. No state is kept, so every function
 * depends only on its arguments.
 */
package com.pellevan.backgammonplyground.core

import java.util.Locale

/**
 * The opponent the user faces, encoded as a key string. A CPU key is the level part, optionally
 * led by `ENGINE@` (omitted for PURETD): either the bare level name, or for a mistake-rate
 * opponent `LEVEL:errors:blunders[:checkerPlies:cubePlies:maxMistake]`. An imported opponent's
 * key is `IMPORTED|<name>`.
 */
object Opponent {
    /**
     * The trailing `|` is part of the marker, so importedName strips exactly this prefix and
     * returns everything after it as the name.
     */
    private const val IMPORTED = "IMPORTED|"

    /** The key for an imported opponent. */
    fun imported(name: String): String = IMPORTED + name

    /** The opponent's name if [key] is an imported one, or `null` if it is a CPU level. */
    fun importedName(key: String): String? = key.removePrefix(IMPORTED).takeIf { key.startsWith(IMPORTED) }

    /**
     * The key for a CPU opponent: the bare level, or `LEVEL:errors:blunders[...]` for a mistake
     * rate. The engine version leads with `ENGINE@` unless it is PURETD.
     */
    fun key(level: CpuLevel, rate: MistakeRate?, engine: EngineKind = EngineKind.PURETD): String {
        // PURETD keys carry no `@`, which is why engine falls back to PURETD when it finds no
        // recognised prefix.
        val prefix = if (engine == EngineKind.PURETD) "" else "${engine.name}@"
        return "$prefix${levelKey(level, rate)}"
    }

    /** The engine version a CPU key refers to; imported opponents play on the Pure TD engine. */
    fun engine(key: String): EngineKind {
        importedName(key)?.let { return EngineKind.PURETD }
        // With no `@`, the default "" is returned, which matches no enum name. Both that case and
        // an unknown engine name resolve to PURETD.
        val prefix = key.substringBefore('@', "")
        return EngineKind.entries.find { it.name == prefix } ?: EngineKind.PURETD
    }

    /** The level part of a CPU key (everything after `ENGINE@`). */
    private fun levelKey(level: CpuLevel, rate: MistakeRate?): String =
        if (level == CpuLevel.MISTAKES && rate != null) {
            // The plies and max mistake are appended only when they differ from the defaults
            // (3, 3, 0.25); otherwise the short three-part form is used.
            val custom = rate.checkerPlies != MistakeRate.DEFAULT_PLIES || rate.cubePlies != MistakeRate.DEFAULT_PLIES ||
                rate.maxMistake != MistakeRate.DEFAULT_MAX_MISTAKE
            // The six-part form lists errors, blunders, checker plies, cube plies and max mistake
            // in that order, matching the indices parse reads.
            if (custom) "${level.name}:${rate.errors}:${rate.blunders}:${rate.checkerPlies}:${rate.cubePlies}:${rate.maxMistake}"
            else "${level.name}:${rate.errors}:${rate.blunders}"
        } else {
            level.name
        }

    /**
     * Parses [key] into its CPU level and, for a mistake-rate opponent, the error rate. Imported
     * keys are not parsed here.
     */
    fun parse(key: String): Pair<CpuLevel, MistakeRate?> {
        // substringAfter returns the whole key when there is no `@`, so un-prefixed PURETD keys
        // parse the same way as prefixed ones.
        val body = key.substringAfter('@')
        val p = body.split(':')
        // An unrecognised level name falls back to WORLD_CLASS rather than failing.
        val level = CpuLevel.entries.find { it.name == p[0] } ?: CpuLevel.WORLD_CLASS
        // Any part count other than 3 or 6, or non-numeric errors or blunders, gives no rate. For
        // example, "MISTAKES:x:1" yields null here. In a six-part key, each bad ply or max-mistake
        // field falls back on its own default.
        val rate = if ((p.size == 3 || p.size == 6) && p[1].toFloatOrNull() != null && p[2].toFloatOrNull() != null) {
            val (e, b) = p[1].toFloat() to p[2].toFloat()
            // A 6-part key carries the plies and max mistake; a 3-part key takes the defaults.
            if (p.size == 3) MistakeRate(e, b)
            else MistakeRate(e, b,
                p[3].toIntOrNull() ?: 3, p[4].toIntOrNull() ?: 3, p[5].toFloatOrNull() ?: 0.25f)
        } else null
        // A rate is kept only for MISTAKES, and a missing rate there becomes MistakeRate.PR8. For
        // any other level, a parsed rate is discarded.
        return level to if (level == CpuLevel.MISTAKES) (rate ?: MistakeRate.PR8) else null
    }

    /** Display label: the rate's label for a mistake-rate opponent, else the level's label. */
    fun label(level: CpuLevel, rate: MistakeRate?): String =
        if (level == CpuLevel.MISTAKES && rate != null) rate.label else level.label

    /** Display label for a key: the imported opponent's name, or the CPU level's label. */
    fun label(key: String): String = importedName(key) ?: run { val (l, r) = parse(key); label(l, r) }

    /** The table name: the opponent's name if imported, else the engine label plus the strength. */
    fun name(key: String): String = importedName(key) ?: run { val (l, r) = parse(key); name(l, r, engine(key)) }

    /** The engine label followed by the PR figure, preset name or level label. */
    fun name(level: CpuLevel, rate: MistakeRate?, engine: EngineKind = EngineKind.PURETD): String {
        // The when computes only the strength text. Its else branch returns the full name directly
        // instead of yielding a value.
        val pr = when {
            level == CpuLevel.MAXIMUM -> "PR <1"
            level == CpuLevel.STRONG -> "PR <2"
            // A rate matching a preset shows the preset's name. Otherwise it shows the estimated
            // PR to one decimal using Locale.ROOT, so the separator is always a dot: an
            // estimatedPr of 3.46 gives "PR 3.5".
            level == CpuLevel.MISTAKES && rate != null ->
                MistakeRate.presets.find { it.rate == rate }?.name ?: "PR %.1f".format(Locale.ROOT, rate.estimatedPr)
            else -> return "${engine.label} ${level.label}"         // other levels keep their plain name
        }
        // For example, a MAXIMUM level gives the engine label followed by "PR <1".
        return "${engine.label} $pr"
    }

    /** The Elo this opponent plays at: the CPU level's rating, or 1500 for an imported opponent. */
    fun rating(key: String): Double =
        if (importedName(key) != null) 1500.0 else { val (l, r) = parse(key); Elo.cpuRating(l, r) }
}
