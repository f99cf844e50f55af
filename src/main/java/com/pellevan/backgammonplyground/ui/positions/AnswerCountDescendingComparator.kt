/*
 * Sorts map entries so those with longer list values come first.
 */
package com.pellevan.backgammonplyground.ui.positions

class AnswerCountDescendingComparator<T> : Comparator<Map.Entry<T, List<*>>> {
    override fun compare(
        a: Map.Entry<T, List<*>>,
        b: Map.Entry<T, List<*>>
    ): Int =
        compareValues(b.value.size, a.value.size)
}
