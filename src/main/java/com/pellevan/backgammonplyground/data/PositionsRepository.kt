/*
 * Turns stored position rows into SavedPosition values and keeps their label and played-answer
 * columns in sync. decode parses the JSON columns with appJson and returns null for a row whose
 * setup or JSON cannot be read, so one bad row yields no result instead of an exception. Labels
 * are the stored set plus the DMP label, or labels derived from the board and analysis when
 * nothing is stored. Label renames and deletions go through editLabels, which rewrites only the
 * rows whose set actually changes.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.Labels
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.PositionTags
import com.pellevan.backgammonplyground.core.StudyPosition
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class PositionsRepository(private val db: AppDatabase) {

    private val dao = db.positions()

    /**
     * Everything runs inside runCatching, so a bad xgid, analysis, myAnswer or played value drops
     * the whole position to null. lastAnswer has its own runCatching, so a bad lastAnswer only
     * loses that field.
     */
    private fun decode(e: PositionEntity): SavedPosition? = runCatching {
        val position = StudyPosition.stored(e.xgid, e.doubled, e.beavers)
        val analysis = e.analysis?.let {
            appJson.decodeFromString<PositionAnalysis>(it).withRecordedEngine()
        }
        val myAnswer = e.myAnswer?.let { appJson.decodeFromString<MyAnswer>(it) }
        // Stored labels get the DMP label added; without stored labels they are derived from the board.
        val auto = storedLabels(e.labels)
            ?.let { l -> Labels.withDmp(l, position.setup.matchLength, position.setup.score, position.setup.crawford) }
            ?: autoLabels(position, analysis)
        // The position's identity tag is derived from its ID; a valid last trend is added as well.
        val labels = auto + Labels.idKey(PositionTags.of(e.id)) +
            listOfNotNull(e.lastTrend?.takeIf(Labels::isTrend))
        // The played answer is the stored one, else the played move of a Game analysis.
        SavedPosition(e, position, analysis, myAnswer, labels,
            played = e.played?.let { appJson.decodeFromString<MyAnswer>(it) }
                ?: playedFromAnalysis(analysis),
            lastAnswer = e.lastAnswer?.let { runCatching { appJson.decodeFromString<MyAnswer>(it) }.getOrNull() })
    }.getOrNull()

    private fun playedFromAnalysis(a: PositionAnalysis?): MyAnswer? {
        // Only analyses labelled GAME_ANALYSIS give a played move. An out-of-range playedIndex
        // gives null through getOrNull.
        val chk = a?.checker?.takeIf { a.label == GAME_ANALYSIS } ?: return null
        return chk.candidates.getOrNull(chk.playedIndex)?.let { MyAnswer(it.move) }
    }

    /** Store the played answer for a position; null clears it. */
    suspend fun setPlayed(id: Long, played: MyAnswer?) {
        // An unknown id returns without writing.
        val e = dao.position(id) ?: return
        dao.update(e.copy(played = played?.let { appJson.encodeToString(it) }))
    }

    /**
     * Uses only the first checker candidate. Its probabilities come first, then the cube analysis
     * probabilities. The second argument is true when the position is not a checker play.
     */
    fun autoLabels(p: StudyPosition, a: PositionAnalysis?): Set<String> {
        val top = a?.checker?.candidates?.firstOrNull()
        return Labels.of(
            p.board,
            !p.isChecker,
            p.doubled,
            p.setup.matchLength,
            p.setup.score,
            p.setup.crawford,
            listOfNotNull(top?.move),
            top?.probs ?: a?.cube?.probs,
        ).mapTo(HashSet()) { it.name }
    }

    suspend fun setLabels(id: Long, labels: Set<String>) {
        dao.setLabels(id, encodeLabels(labels))
    }

    /** Rename a label across all stored positions. */
    suspend fun renameLabel(from: String, to: String) {
        // Only sets containing from change. If to is already there, the set drops the duplicate,
        // so renaming a to b in {a, b} gives {b}.
        editLabels { if (from in it) it - from + to else it }
    }

    /** Delete a label from all stored positions. */
    suspend fun deleteLabel(name: String) {
        editLabels { it - name }
    }

    /** Map every position's stored labels through [change], persisting changed rows. */
    private suspend fun editLabels(change: (Set<String>) -> Set<String>) {
        for (e in dao.allLabels()) {
            // Rows with no stored labels are skipped, so positions whose labels are derived on
            // decode are left alone.
            val old = storedLabels(e.labels) ?: continue
            val new = change(old)
            // Unchanged sets are not written back.
            if (new != old) dao.setLabels(e.id, encodeLabels(new))
        }
    }

    companion object {
        /** Folder id sentinel for uncategorized positions. */
        const val UNCATEGORIZED = -1L

        const val FAVOURITES = "favourites"
        private const val FAVOURITES_NAME = "Favourites"

        const val GAME_ANALYSIS = "Game analysis"
        private const val NO_LABELS = "-"
    }
}
