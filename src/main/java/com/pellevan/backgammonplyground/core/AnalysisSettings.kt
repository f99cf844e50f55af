package com.pellevan.backgammonplyground.core

/**
 * The user-tunable analysis settings.
 *
 * [cpuPlies]: the ply depth of the CPU side's analysis, or null when the CPU side is not analyzed.
 *
 * [none]: no analysis at all.
 *
 * [cubePlies]: the cube-decision depth. [quickCubePlies]: the depth of a quick cube pass.
 */
data class AnalysisSettings(
    val plies: Int = 4,
    val cubePlies: Int = 4,
    val luck: Boolean = true,
    val cpuPlies: Int? = 4,
    val deferred: Boolean = false,
    val none: Boolean = false,
    val autoPlies: Int = 1,
    /** Where the checker table's missing depths are filled from. */
    val autoChecker: Int? = null,
    /** Where the cube table's missing depths are filled from. */
    val autoCube: Int? = null,
    val quickCubePlies: Int = 0,
) {
    /** Whether the CPU side is analyzed at all. */
    val analyzeCpu: Boolean get() = cpuPlies != null && !none
}
