/*
 * Lists the CPU strengths, each pairing the engine's numeric level code with a display label and a
 * short description; [classic] gives every level but MISTAKES, in declaration order.
 */
package com.pellevan.backgammonplyground.core

/**
 * A selectable CPU strength.
 *
 * [engineLevel] is the engine's code for the level. [description] is the short "how it plays" badge
 * shown under the picker.
 */
enum class CpuLevel(val engineLevel: Int, val label: String, val description: String) {
    BEGINNER(0, "Beginner", "1-ply, heavy noise"),
    CASUAL(1, "Casual", "1-ply, noise"),
    INTERMEDIATE(2, "Intermediate", "1-ply, light noise"),
    ADVANCED(3, "Advanced", "1-ply, slight noise"),
    EXPERT(4, "Expert", "1-ply, no noise"),
    WORLD_CLASS(5, "World Class", "3-ply, moves within 0.04"),
    SUPREMO(6, "Supremo", "3-ply, moves within 0.08"),
    GRANDMASTER(7, "Grandmaster", "3-ply, moves within 0.16"),
    /**
     * Declaration order, not engineLevel, sets the order of entries and classic, so STRONG (10)
     * comes before MAXIMUM (8) and NEW_BEST (11).
     */
    STRONG(10, "Strong", "2-ply, every legal move"),
    MAXIMUM(8, "Maximum", "3-ply, every legal move"),
    NEW_BEST(11, "New Best (experimental)", "Matches: T-Roller 48"),
    MISTAKES(9, "Mistake rate", "Errors and blunders at a set rate");

    companion object {
        /** Every level except MISTAKES. */
        val classic: List<CpuLevel>
            get() = entries.filter { it != MISTAKES }
    }
}
