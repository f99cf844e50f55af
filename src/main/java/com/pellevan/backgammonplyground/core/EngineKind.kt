/*
 * Names the selectable engines and maps any retired one onto PureTD, the only engine left
 * available.
 */
package com.pellevan.backgammonplyground.core

enum class EngineKind(val label: String) {
    PURETD("PureTD"),
    GNUBG("GNU BG"),
    SAGE("Open Sage");

    /** True for every engine other than PureTD. */
    val retired: Boolean get() = this != PURETD

    /** The engine that actually runs for this kind: PureTD when [retired], else itself. */
    val current: EngineKind get() = if (retired) PURETD else this

    /**
     * Computed once from entries, so it holds only PURETD.
     */
    companion object {
        /** Engines that are not [retired]. */
        val available: List<EngineKind> = entries.filterNot { it.retired }
    }
}
