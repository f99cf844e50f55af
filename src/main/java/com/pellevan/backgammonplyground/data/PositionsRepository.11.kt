/*
 * Stores imported study positions and turns label sets and position lists into text and back.
 * import walks the preview rows in order, filters each row's categories against the chosen set,
 * parses the position and passes it to save with the category ids. A name-to-id map, filled from
 * the dao before the loop, is shared by all rows, so each category is looked up or created only
 * once. encodeLabels and storedLabels use "-" to tell a deliberately empty label set apart from no
 * stored labels.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.Labels
import com.pellevan.backgammonplyground.core.PositionSeries
import com.pellevan.backgammonplyground.core.StudyPosition

class PositionsRepository(private val dao: PositionDao) {

    /** Import a previewed file, mapping each file category to an existing
     *  category (created on demand). Positions whose categories are all
     *  deselected are skipped; positions without categories go to
     *  [otherCategory] when it is not blank. Returns the number of positions
     *  that were not stored before. */
    suspend fun `import`(preview: ImportPreview, categories: Set<String>, otherCategory: String?): Int {
        // Filled with every existing category, so idFor calls createCategory only for new names; a
        // category created for one row is reused by later rows.
        val ids = HashMap<String, Long>()
        dao.categories().forEach { ids[it.name] = it.id }
        suspend fun idFor(name: String): Long =
            ids.getOrPut(name) { createCategory(name) }
        var added = 0
        preview.positions.forEach { row ->
            val selected = row.categories.filter { it in categories }
            // A row whose categories are all deselected is skipped, e.g. categories [A, B] with
            // selection {C}.
            if (row.categories.isNotEmpty() && selected.isEmpty()) return@forEach
            // With a null or blank otherCategory, targets is empty and an uncategorised position
            // is still saved, just without categories.
            val targets = if (row.categories.isEmpty())
                listOfNotNull(otherCategory?.takeIf { it.isNotBlank() })
            else selected
            // A row whose position cannot be parsed is dropped without stopping the import.
            val spo = runCatching {
                StudyPosition.stored(row.xgid, row.doubled, row.beavers)
            }.getOrNull() ?: return@forEach
            // Checked before save, so an already stored position (same xgid and doubled) is saved
            // again but not counted.
            if (dao.find(spo.xgid, spo.doubled) == null) added++
            save(
                spo, row.source.ifBlank { "Imported" }, row.note,
                targets.map { idFor(it) },
                analysis = row.analysis, myAnswer = row.myAnswer,
                myLabels = row.labels.toSet().ifEmpty { null }, played = row.played,
            )
        }
        return added
    }

    /** Replaces the player's label [from] with [to] in one label set. */
    private fun renameLabel(from: String, to: String, labels: Set<String>): Set<String> =
        labels.map { if (it == Labels.myKey(from)) Labels.myKey(to) else it }.toSet()

    /** Removes the player's label [name] from one label set. */
    private fun deleteLabel(name: String, labels: Set<String>): Set<String> =
        labels - Labels.myKey(name)

    /**
     * exportText ends its output with a newline, so an empty or wholly unparsable list gives "\n".
     */
    companion object {
        /** Plain text, one analysis id per line; positions that cannot be
         *  parsed are skipped. */
        fun exportText(positions: List<Triple<String, Boolean, Boolean>>): String =
            positions.mapNotNull { (xgid, doubled, beavers) ->
                runCatching { PositionSeries.analyzeId(StudyPosition.stored(xgid, doubled, beavers)) }.getOrNull()
            }.joinToString("\n", postfix = "\n")

        /** Stored label text, dropping id and trend labels; "-" when nothing
         *  is left. */
        fun encodeLabels(labels: Set<String>): String =
            labels.filterNot { Labels.isId(it) || Labels.isTrend(it) }.toSet()
                .takeIf { it.isNotEmpty() }?.let { Labels.encode(it) } ?: "-"

        /** Inverse of encodeLabels: "" = null, "-" = deliberately empty,
         *  otherwise the stored set. */
        fun storedLabels(text: String): Set<String>? = when (text) {
            "" -> null
            "-" -> emptySet()
            else -> Labels.decode(text)
        }
    }
}
