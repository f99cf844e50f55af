/*
 * Holds a position's optional checker analysis and cube evaluation plus a label. It derives
 * obsolescence and the displayed label from both parts, and can return copies that mark the parts
 * obsolete or record the engine parsed from the label.
 */
package com.pellevan.backgammonplyground.core

import kotlinx.serialization.Serializable

/**
 * Analysis snapshot of a position: an optional checker analysis, an optional cube eval
 * and a [label] that is "" unless set.
 */
@Serializable
public data class PositionAnalysis(
    val checker: CheckerAnalysis? = null,
    val cube: CubeEval? = null,
    val label: String = "",
) {
    /** True if either the checker part or the cube part is obsolete. */
    public val obsolete: Boolean get() = checker?.obsolete == true || cube?.obsolete == true

    /** The snapshot with both parts marked obsolete, or `null` when that changes nothing. */
    public fun markedObsolete(): PositionAnalysis? {
        val c = checker?.markedObsolete()
        val r = copy(checker = c, cube = cube?.markedObsolete())
        // Data-class equality is structural, so null means neither part changed.
        return if (r != this) r else null
    }

    /** The label, falling back to the checker's then the cube part's `label`; suffixed
     *  `" (obsolete)"` when the snapshot is obsolete and the text doesn't end with it yet. */
    public val shownLabel: String
        get() {
            val base = label.ifBlank { checker?.label ?: cube?.label ?: "" }
            // The endsWith check stops the suffix doubling, so "X (obsolete)" stays as it is.
            return if (obsolete && base.isNotBlank() && !base.endsWith(" (obsolete)"))
                "$base (obsolete)" else base
        }

    /**
     * Fills in the engine parsed from [label] ("<Engine> …") on parts that record none yet;
     * the cube part also gets the depth parsed from "N-ply" if it has no plies. A blank
     * label falls back to the checker's then the cube part's label.
     */
    public fun withRecordedEngine(): PositionAnalysis {
        // The trailing space is required, so a label that is only an engine name matches nothing.
        val engine = EngineKind.entries.firstOrNull { label.startsWith(it.label + " ") }?.label
        val depth = Regex("""(\d)-ply""").find(label)?.groupValues?.get(1)?.let { Depth(it.toInt()).code }
        val c = checker?.let { if (it.engine == null && engine != null) it.copy(engine = engine) else it }
        val k = cube?.let {
            // Plies are filled only together with the engine. A cube part that already records an
            // engine keeps null plies.
            if (it.engine == null && engine != null) it.copy(engine = engine, plies = it.plies ?: depth) else it
        }
        // Engine and depth were parsed from the snapshot's own label before this fallback, never
        // from the parts' labels.
        val lab = label.ifBlank { c?.label ?: k?.label ?: "" }
        return copy(checker = c, cube = k, label = lab)
    }
}
