/*
 * Sorts deletions so that link deletions come first.
 */
package com.pellevan.backgammonplyground.data.sync

import kotlin.comparisons.compareValues

/** Link deletions first, then everything else. */
private class LinkDeletionsFirstComparator : Comparator<Deletion> {
    /**
     * Links map to 0 and every other kind to 1, so two links or two non-links compare equal.
     */
    override fun compare(a: Deletion, b: Deletion): Int = compareValues(
        if (a.ref.kind == "link") 0 else 1,
        if (b.ref.kind == "link") 0 else 1,
    )
}
