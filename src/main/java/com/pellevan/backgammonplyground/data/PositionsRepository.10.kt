/*
 * Manages the stored library of study positions through the DAO: removing one position, the
 * blunder-list positions or all of them, exporting chosen positions as text, and previewing an
 * import. Removal always drops category links before the position rows. The preview reads either a
 * JSON positions file or plain lines of position text, and counts the entries that fail to parse.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.StudyPosition

class PositionsRepository(private val dao: PositionDao) {

    /**
     * Category links go first, so none is left referring to the deleted position.
     */
    suspend fun remove(id: Long) { dao.unlinkAllOf(id); dao.deletePosition(id) }

    /** Remove only blunder-list positions among [ps]; returns how many were removed. */
    suspend fun removeFiled(ps: Collection<StudyPosition>): Int {
        var n = 0
        for (p in ps) {
            val e = dao.find(p.xgid, p.doubled)
            // Positions that are not found, or that come from any other source, stay in place and
            // are not counted; three inputs with one blunder-list match return 1.
            if (e != null && e.source == "Blunder list") { remove(e.id); n++ }
        }
        return n
    }

    /** Remove the whole library (positions and all their category links). */
    suspend fun removeAll() { dao.unlinkAll(); dao.deleteAllPositions() }

    /** Export selected categories (id -1 for uncategorized positions), or selected positions, as text. */
    suspend fun export(
        categoryIds: Collection<Long>,
        positionIds: Collection<Long> = emptyList(),
    ): String {
        // An explicit selection takes precedence over whole categories.
        val positions = if (positionIds.isNotEmpty()) {
            positionIds.mapNotNull { dao.position(it) }
        } else {
            // -1 marks uncategorized positions rather than a real category, so it is kept out of
            // the category query.
            val catIds = categoryIds.filter { it != -1L }
            // A position found through several chosen categories, or through both queries, is kept
            // once by id.
            buildList {
                addAll(dao.inCategories(catIds))
                if (categoryIds.contains(-1L)) addAll(dao.uncategorizedPositions())
            }.distinctBy { it.id }
        }
        val text = exportText(positions.map { Triple(it.xgid, it.doubled, it.beavers) })
        AppLog.i("My positions export: ${positions.size} positions as XGIDs (${text.length} characters)")
        return text
    }

    /** Compute what importing [text] would add (for a preview), without writing anything. */
    fun preview(text: String): ImportPreview {
        val trimmed = text.trim()
        return if (trimmed.startsWith("{")) {
            val f = appJson.decodeFromString<PositionsFile>(trimmed)
            require(f.format == "plyground-positions") { "This is not a Backgammon PlyGround positions file." }
            // Records that cannot be built as stored positions are dropped and counted as skipped.
            val positions = f.positions.filter { r ->
                runCatching { StudyPosition.stored(r.xgid, r.doubled, r.beavers) }.isSuccess
            }
            // The categories combine the file's own list with those named by kept positions,
            // without repeats.
            ImportPreview(
                positions = positions,
                categories = (f.categories + positions.flatMap { it.categories }).distinct(),
                skipped = f.positions.size - positions.size,
            )
        } else {
            var skipped = 0
            // Blank lines are ignored rather than counted. Each line that fails to parse raises
            // skipped, so two good lines and one bad line give 2 positions, skipped 1 and no
            // categories.
            val positions = trimmed.lines().filter { it.isNotBlank() }.mapNotNull { line ->
                runCatching { StudyPosition.parse(line) }
                    .map { PositionRecord(it.xgid, it.doubled) }
                    .getOrElse { skipped++; null }
            }
            ImportPreview(positions, emptyList(), skipped)
        }
    }

}
