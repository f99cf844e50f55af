/*
 * Stores study positions through a PositionDao, keyed by XGID plus doubled flag, encoding
 * analysis, answer and played move with appJson and labels with encodeLabels. save looks up the
 * key first, then inserts or merges, and links categories to the resulting id.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.StudyPosition
import kotlinx.serialization.encodeToString

class PositionsRepository(
    private val dao: PositionDao,
) {

    /**
     * Save a position. If it's already stored (same XGID and doubled flag) we MERGE: keep its note
     * unless it is blank, attach the analysis/answer/played move if it has none yet, and just add
     * the categories (never create a duplicate).
     */
    suspend fun save(
        p: StudyPosition,
        source: String,
        note: String,
        categoryIds: Collection<Long>,
        analysis: PositionAnalysis? = null,
        answer: MyAnswer? = null,
        labels: Set<String>? = null,
        played: MyAnswer? = null,
    ): Long {
        // This lookup must come before any write so a stored row's id is reused; beavers is not
        // part of the key.
        val existing = dao.find(p.xgid, p.doubled)
        val id = if (existing == null) {
            // Note is trimmed, null labels become an empty string, and a missing analysis, answer
            // or played move stays null.
            dao.insert(
                PositionEntity(
                    xgid = p.xgid, doubled = p.doubled, beavers = p.beavers, note = note.trim(),
                    source = source, addedAt = System.currentTimeMillis(),
                    analysis = analysis?.let { appJson.encodeToString(it) },
                    myAnswer = answer?.let { appJson.encodeToString(it) },
                    labels = labels?.let { encodeLabels(it) } ?: "",
                    played = played?.let { appJson.encodeToString(it) },
                ),
            )
        } else {
            // Source, addedAt and beavers keep their stored values; a stored blank note with new
            // note " ok " becomes "ok".
            dao.update(
                existing.copy(
                    note = existing.note.ifBlank { note.trim() },
                    analysis = existing.analysis ?: analysis?.let { appJson.encodeToString(it) },
                    myAnswer = existing.myAnswer ?: answer?.let { appJson.encodeToString(it) },
                    // keep labels already given; only fill them in if the stored row has none
                    labels = if (storedLabels(existing.labels) == null && labels != null) encodeLabels(labels) else existing.labels,
                    played = existing.played ?: played?.let { appJson.encodeToString(it) },
                ),
            )
            // The update call returns nothing used here, so the stored row's id is the result.
            existing.id
        }
        // category id -1 is never linked
        categoryIds.filter { it != -1L }.forEach { dao.link(PositionCategoryEntity(id, it)) }
        // Callers get the same id that the categories were linked to.
        return id
    }

}
