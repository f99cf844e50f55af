/*
 * Holds the fixed set of search settings. Each entry has a stable numeric code, a display label, a
 * flag for cube versus checker searches, and its plies, games, turns, plays, within and blend
 * values. The companion looks entries up by code, splits them into checker and cube lists, and
 * picks T-Roller entries from a games count and a gate. The T-Roller checker codes 70–78 sit in
 * three blocks of three, one block per gate, each ordered 48, 144 and 288 games. Both tRoller and
 * gateOf rely on those blocks following TGate's ordinal order.
 */
package com.pellevan.backgammonplyground.core

@Suppress("ktlint:standard:no-multi-spaces")
enum class GameSearch(
    val code: Int,
    val label: String,
    val cube: Boolean,
    val plies: Int,
    val games: Int,
    val turns: Int,
    val plays: Int = 0,
    val within: Float = 0f,
    val blend: Float = 0f,
    val tRoller: Boolean = false,
) {
    FAST4(50, "4-ply, fast", false, plies = 4, games = 0, turns = 0, plays = 3, within = 0.04f),

    G36(51, "3/36/7", false, plies = 3, games = 36, turns = 7, plays = 3, within = 0.04f),
    G108(52, "3/108/7", false, plies = 3, games = 108, turns = 7, plays = 4, within = 0.06f),
    G144(53, "3/144/7", false, plies = 3, games = 144, turns = 7, plays = 4, within = 0.06f),
    G288(54, "3/288/7", false, plies = 3, games = 288, turns = 7, plays = 5, within = 0.08f),

    /**
     * Cube entries leave plays, within and blend at their zero defaults.
     */
    C44(61, "3/44/7", true, plies = 3, games = 44, turns = 7),
    C48(62, "3/48/11", true, plies = 3, games = 48, turns = 11),
    C288(63, "3/288/11", true, plies = 3, games = 288, turns = 11),

    /**
     * Listed in the order tRoller indexes: the OFF block is 70–72, T3 is 73–75 and T2 is 76–78,
     * each block ordered 48, 144 and 288 games.
     */
    T48(70, "T-Roller 48", false, plies = 4, games = 48, turns = 7, plays = 3, within = 0.04f, blend = 0.5f, tRoller = true),
    T144(71, "T-Roller 144", false, plies = 4, games = 144, turns = 7, plays = 3, within = 0.04f, blend = 0.5f, tRoller = true),
    T288(72, "T-Roller 288", false, plies = 4, games = 288, turns = 7, plays = 3, within = 0.04f, blend = 0.5f, tRoller = true),

    T48G3(73, "T-Roller 48, T3", false, plies = 4, games = 48, turns = 7, plays = 3, within = 0.02f, blend = 0.5f, tRoller = true),
    T144G3(74, "T-Roller 144, T3", false, plies = 4, games = 144, turns = 7, plays = 3, within = 0.02f, blend = 0.5f, tRoller = true),
    T288G3(75, "T-Roller 288, T3", false, plies = 4, games = 288, turns = 7, plays = 3, within = 0.02f, blend = 0.5f, tRoller = true),

    T48G2(76, "T-Roller 48, T2", false, plies = 4, games = 48, turns = 7, plays = 2, within = 0.02f, blend = 0.5f, tRoller = true),
    T144G2(77, "T-Roller 144, T2", false, plies = 4, games = 144, turns = 7, plays = 2, within = 0.02f, blend = 0.5f, tRoller = true),
    T288G2(78, "T-Roller 288, T2", false, plies = 4, games = 288, turns = 7, plays = 2, within = 0.02f, blend = 0.5f, tRoller = true),

    TC48(80, "T-Roller 48", true, plies = 3, games = 48, turns = 11, tRoller = true),
    TC144(81, "T-Roller 144", true, plies = 3, games = 144, turns = 11, tRoller = true),
    TC288(82, "T-Roller 288", true, plies = 3, games = 288, turns = 11, tRoller = true),
    ;

    /**
     * Gate applied to T-Roller checker searches: how many top plays get games and within which window.
     */
    enum class TGate(
        val label: String,
        val note: String,
    ) {
        /**
         * The ordinal order must match the code blocks starting at 70, 73 and 76, because tRoller
         * and gateOf compute positions from it.
         */
        OFF("Off", "Games on the top 3 plays within 0.04"),
        T3("T3", "Games on the top 3 within 0.02"),
        T2("T2", "Games on the top 2 within 0.02"),
    }

    companion object {
        const val CUBE_CLEAR = 0.10f

        /**
         * Builds a new list in declaration order on every access.
         */
        val checker get() = entries.filter { !it.cube }
        val cubes get() = entries.filter { it.cube }

        /**
         * Returns null when no entry has the given code.
         */
        fun of(code: Int) = entries.find { it.code == code }

        // Games counts of the T-Roller searches.
        val T_GAMES = listOf(48, 144, 288)

        /** T-Roller search by games and gate; cube searches ignore the gate. */
        fun tRoller(
            games: Int,
            cube: Boolean,
            gate: TGate = TGate.OFF,
        ): GameSearch {
            // An unlisted count gives -1, which is raised to 0 and so falls back to the 48-game
            // entry. For example, 100 games picks T48 or TC48.
            val i = T_GAMES.indexOf(games).coerceAtLeast(0)
            return if (cube) {
                listOf(TC48, TC144, TC288)[i]
            } else {
                // Gate T2 (ordinal 2) with 144 games (i = 1) gives index 7, which is T144G2.
                listOf(T48, T144, T288, T48G3, T144G3, T288G3, T48G2, T144G2, T288G2)[gate.ordinal * 3 + i]
            }
        }

        /**
         * Tests the code range rather than the tRoller field; every T-Roller code, 70 to 82, falls
         * inside it.
         */
        fun isTRoller(s: GameSearch) = s.code in 70..89

        /**
         * Cube entries and codes outside 70–78 report OFF. Code 77 gives (77 - 70) / 3 = 2, which
         * is T2.
         */
        fun gateOf(s: GameSearch): TGate =
            if (s.cube || s.code !in 70..78) TGate.OFF else TGate.entries[(s.code - 70) / 3]

        // T-Roller search that replaces the given one, or null if there is none.
        fun successor(s: GameSearch) =
            when (s) {
                // One branch serves both kinds: G36 maps to T48, while C44 and C48, being cube
                // entries, map to TC48.
                G36, C44, C48 -> if (s.cube) TC48 else T48
                G108, G144 -> T144
                G288 -> T288
                C288 -> TC288
                else -> null
            }
    }
}
