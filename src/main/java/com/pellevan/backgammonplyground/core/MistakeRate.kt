/*
 * Holds a bot strength profile: the two mistake rates MistakeMaker draws bands from, the engine
 * depths for checker and cube play, and the cap on any deliberate mistake's loss. The derived
 * properties turn these into display text, depth codes via Depth, and a rough PR estimate. All of
 * them are recomputed on each read from the immutable fields. The companion supplies five presets
 * and the percentage formatter that both texts share.
 */
package com.pellevan.backgammonplyground.core

import kotlinx.serialization.Serializable
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Serializable through kotlinx.serialization; the defaulted fields may be absent from the input
 * and then take their defaults.
 */
@Serializable
data class MistakeRate(
    /** Fraction of decisions that are an *error*-band slip. */
    val errors: Float,
    /** Fraction of decisions that are a *blunder*-band slip. */
    val blunders: Float,
    /** Decision depth for the checker-play engine. */
    val checkerPlies: Int = DEFAULT_PLIES,
    /** Decision depth for cube evaluations. */
    val cubePlies: Int = DEFAULT_PLIES,
    /** Largest scaled equity loss a deliberate mistake may cost. */
    val maxMistake: Float = DEFAULT_MAX_MISTAKE,
) {
    /** Human-readable summary, e.g. "5% errors, 1% blunders". */
    val label: String
        get() = buildString {
            append("${pct(errors)} errors, ${pct(blunders)} blunders")
            // Only note non-default depths, to keep the common case terse.
            if (checkerPlies != DEFAULT_PLIES || cubePlies != DEFAULT_PLIES) {
                // For PR4 the label reads "15% errors, 3% blunders, 1-ply / 3-ply cube", because
                // its checker depth differs from the default 3.
                append(", ${checkerPlies}-ply / ${cubePlies}-ply cube")
            }
            // Locale.ROOT keeps the decimal separator a dot on every device; the default 0.25 cap
            // is not printed.
            if (maxMistake != DEFAULT_MAX_MISTAKE) append(", max %.2f".format(Locale.ROOT, maxMistake))
        }

    /**
     * Unlike label, this always lists checker depth, cube depth and the cap.
     */
    val settingsText: String
        get() {
            // Uses the same wide move filter as checkerDepth, so the text matches the depth
            // actually used.
            val checker = Depth(checkerPlies, MoveFilter.WIDE).label()
            val errorShare = pct(errors)
            val blunderShare = pct(blunders)
            val largest = "%.2f".format(Locale.ROOT, maxMistake)
            // For PR6 this ends in "cube 3-ply · 21% errors, 5% blunders, largest 0.25".
            return "Checker $checker, cube ${cubePlies}-ply · " +
                "$errorShare errors, $blunderShare blunders, largest $largest"
        }

    /** The checker-play depth code, with the wide move filter. */
    val checkerDepth: Int get() = Depth(checkerPlies, MoveFilter.WIDE).code

    /** The cube-decision depth code. */
    val cubeDepth: Int get() = Depth(cubePlies).code

    /**
     * Estimated PR: the structural floor for the checker depth from [BASE_PR] plus a term
     * proportional to the weighted error and blunder rates.
     */
    val estimatedPr: Double
        get() = BASE_PR.getOrElse(checkerPlies) { 0.0 } +
            690.0 * (errors * AVG_ERROR + blunders * AVG_BLUNDER) * AVAILABLE

    companion object {
        /**
         * Shared default for both depths; label mentions depths only when either one differs from
         * it.
         */
        const val DEFAULT_PLIES = 3
        /**
         * Default loss cap; label prints a max only when maxMistake differs from this.
         */
        const val DEFAULT_MAX_MISTAKE = 0.25f

        /** PR 4 — expert mistake mix, 1-ply checker play + 3-ply cube decisions. */
        val PR4 = MistakeRate(errors = 0.15f, blunders = 0.03f, checkerPlies = 1, cubePlies = 3)
        /** PR 6 — advanced mistake mix, 1-ply engine. */
        val PR6 = MistakeRate(errors = 0.21f, blunders = 0.05f, checkerPlies = 1, cubePlies = 3)
        /** PR 8 — strong-intermediate mistake mix, 1-ply engine. */
        val PR8 = MistakeRate(errors = 0.26f, blunders = 0.075f, checkerPlies = 1, cubePlies = 3)
        /** PR 10 — intermediate mistake mix, 1-ply engine. */
        val PR10 = MistakeRate(errors = 0.32f, blunders = 0.1f, checkerPlies = 1, cubePlies = 3)
        /** PR 15 — beginner mistake mix, 1-ply engine. */
        val PR15 = MistakeRate(errors = 0.45f, blunders = 0.16f, checkerPlies = 1, cubePlies = 3)

        /** The named presets, strongest→weakest, each with a short strength label. */
        val presets: List<Preset> = listOf(
            Preset("PR 4", "Expert", PR4),
            Preset("PR 6", "Advanced", PR6),
            Preset("PR 8", "Strong intermediate", PR8),
            Preset("PR 10", "Intermediate", PR10),
            Preset("PR 15", "Beginner", PR15),
        )

        /** Weights of errors and blunders in [estimatedPr]. */
        private const val AVG_ERROR = 0.045
        /**
         * Worked through estimatedPr for PR4: 0.30 + 690 × (0.15 × 0.045 + 0.03 × 0.14) × 0.50 =
         * 0.30 + 690 × 0.01095 × 0.5 ≈ 4.08. A checker depth missing from BASE_PR gets a floor of
         * 0.
         */
        private const val AVG_BLUNDER = 0.14

        /** Share factor applied to the mistake term in [estimatedPr]. */
        private const val AVAILABLE = 0.50

        private const val MEASURED_FACTOR = 1.38

        /** Structural PR floor per checker-play depth. */
        private val BASE_PR: Map<Int, Double> = mapOf(1 to 0.30, 2 to 0.15, 3 to 0.0, 4 to 0.0)

        /** Format a 0..1 rate as a percentage label: 0.05 → "5%", 0.015 → "1.5%". */
        fun pct(rate: Float): String {
            // Rounds to the nearest tenth of a percent first: 0.075 gives 75 and then "7.5%",
            // while 0.1 gives 100 and then "10%".
            val tenths = (rate * 1000).roundToInt() // tenths of a percent
            // Integer division and remainder split the tenths into whole and decimal digits, so
            // 0.0004 rounds to 0 and prints "0%".
            return if (tenths % 10 == 0) "${tenths / 10}%" else "${tenths / 10}.${tenths % 10}%"
        }
    }
}
