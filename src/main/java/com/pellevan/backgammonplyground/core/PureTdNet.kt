/*
 * Lists the selectable networks, each pairing a display label with cubeless and cubeful file
 * names, an engine name and a note.
 */
package com.pellevan.backgammonplyground.core

enum class PureTdNet(
    val label: String,
    val cubeless: String,
    val cubeful: String,
    val engineName: String,
    val note: String,
) {
    /**
     * Arguments follow constructor order: label, cubeless file, cubeful file, engine name, then
     * note.
     */
    WIDE(
        "Wide 5L", "prob5_wide.ptw", "cubeful_wide.ptw", "PureTD",
        "Five hidden layers (768, 768, 256, 256, 256). The strongest.",
    ),
    COMPACT(
        "Compact 4L", "prob5_compact.ptw", "cubeful_compact.ptw", "PureTD 4L",
        "Four hidden layers (512, 512, 256, 256): about 1.9 times faster, but weaker in full games (6 to 13 mEq per game in tests).",
    ),
}
