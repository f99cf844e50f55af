/*
 * Performs a single app.settings.update that computes the next start and stores it with count
 * under setId.
 */
package com.pellevan.backgammonplyground.ui.sets

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.Settings

// Persist this set's next quiz start together with the count: sequential picks
// advance with wrap-around, otherwise the stored start is kept.
suspend fun updateSetQuizNext(
    app: PlyGroundApp,
    shuffle: Boolean,
    count: Int,
    size: Int,
    start: Int,
    setId: Long
) {
    app.settings.update {
        // For example, size 10, start 8 and count 5 give (8+5)%10 = 3. With shuffle on, count 0,
        // or count of at least size, the stored start is kept.
        val at = if (!shuffle && count in 1 until size) (start + count) % size
        else it.setQuizNextOf(setId).first
        it.copy(setQuizNext = it.withSetQuizNext(setId, at, count))
    }
}
