/*
 * Turns stored position rows into SavedPosition values and keeps their label and played-answer
 * columns in sync. decode parses the JSON columns with appJson and returns null for a row whose
 * setup or JSON cannot be read, so one bad row yields no result instead of an exception. Labels
 * are the stored set plus the DMP label, or labels derived from the board and analysis when
 * nothing is stored. Label renames and deletions go through editLabels, which rewrites only the
 * rows whose set actually changes.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.AutoLabel
import com.pellevan.backgammonplyground.core.Labels
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.PositionSeries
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

        /**
         * Folder id that is dropped from move targets and ignored as a move source.
         */
        private const val OUT = -1L

        /** Plain text, one analysis id per line; positions that cannot be
         *  parsed are skipped. The output ends with a newline, so an empty or
         *  wholly unparsable list gives "\n". */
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

    // Manages position folders (categories) through PositionDao, where each folder is found by its
    // encoded label filter key rather than by its name. Lookups read the whole category list and
    // take the first match, and any new folder gets a sort value one above the current maximum so
    // it lists last. Favourites is a folder keyed by a fixed marker. Positions are added to or
    // taken out of it through link rows.
    /** The folder whose filter key matches [filter], optionally creating it. */
    suspend fun linkedFolder(filter: Set<String>, create: Boolean): Long? {
        val key = Labels.encode(filter)
        // If several folders share the key, the first one the DAO returns wins.
        dao.categories().firstOrNull { it.filter == key }?.let { return it.id }
        if (!create) return null
        // Sort values 1, 4 and 2 give 5 here, and an empty table gives 1.
        val next = (dao.categories().maxOfOrNull { it.sort } ?: 0) + 1
        return dao.insertCategory(CategoryEntity(name = Labels.folderName(filter), sort = next, filter = key))
    }

    suspend fun setAutoAdd(id: Long, on: Boolean) {
        dao.setAutoAdd(id, on)
    }

    /** The user's Favourites folder id, optionally creating it. */
    suspend fun favouritesFolder(create: Boolean): Long? {
        val cats = dao.categories()
        // Prefer the marker-keyed folder, then an unkeyed folder that
        // already carries this name ignoring case (adopting it).
        cats.firstOrNull { it.filter == "favourites" }?.let { return it.id }
        val existing = cats.firstOrNull { it.filter == null && it.name.equals("Favourites", ignoreCase = true) }
        // The adopted folder gets the marker key, so later calls match it on the first lookup.
        // This happens even when create is false.
        if (existing != null) { dao.setCategoryFilter(existing.id, "favourites"); return existing.id }
        if (!create) return null
        val next = (cats.maxOfOrNull { it.sort } ?: 0) + 1
        return dao.insertCategory(CategoryEntity(name = "Favourites", sort = next, filter = "favourites"))
    }

    suspend fun isFavourite(id: Long): Boolean {
        // Passing false means checking never creates a folder, though it can still adopt one.
        val fav = favouritesFolder(false) ?: return false
        return dao.categoriesOf(id).contains(fav)
    }
    suspend fun setFavourite(id: Long, on: Boolean) {
        if (on) {
            // With create true, either a match returns or an insert id does, so the result is
            // never null.
            val fav = favouritesFolder(true)!!
            dao.link(PositionCategoryEntity(id, fav))
            dao.setLearned(id, null)
        } else favouritesFolder(false)?.let { dao.unlink(id, it) }
    }

    /** True when [filter] is the single-label CHECKER or CUBE filter key. */
    fun isSortFolder(filter: String?): Boolean =
        filter == Labels.encode(setOf("CHECKER")) || filter == Labels.encode(setOf("CUBE"))

    /** Create an auto-add folder for the given filter labels, sorted last. */
    suspend fun addAutofilter(name: String, filter: Set<String>): Long {
        val cats = dao.categories()
        val next = (cats.maxOfOrNull { it.sort } ?: 0) + 1
        // The name is trimmed before storing.
        return dao.insertCategory(
            CategoryEntity(name = name.trim(), sort = next, filter = Labels.encode(filter), autoAdd = true),
        )
    }

    suspend fun removeAutofilter(id: Long) {
        dao.unlinkFolder(id)
    }

    // Wraps a PositionDao for folder counts, a one-time folder migration and filing reviewed
    // blunders into folders. fileErrors either hands every error to addBlunders with folder id -1
    // or splits them by CHECKER and CUBE label, resolving each folder through linkedFolder first.
    // addBlunders collects the (xgid, doubled) pairs already stored and saves only new positions,
    // growing that set as it goes.
    // ---- Folders -------------------------------------------------------

    suspend fun categories(): List<CategoryCount> = dao.categories()

    suspend fun uncategorizedCount(): Int = dao.uncategorized()

    // ---- Auto-filing of blunders into folders --------------------------

    // Renames the reserved Checker / Cube sort folders and clears their auto-add flag. Returns
    // true only when a flag actually changed.
    suspend fun migrateFolders074(): Boolean {
        // Renames alone never set this, so a run that only renames still returns false.
        var changed = false
        for (c in dao.categories()) {
            if (!isSortFolder(c.filter)) continue
            // Only reserved sort folders (identified by their filter, not by name) are renamed,
            // so a custom folder named e.g. "Checker blunders" is left alone.
            when (c.name) {
                "Checker blunders" -> dao.renameCategory(c.id, "Checker")
                "Cube blunders" -> dao.renameCategory(c.id, "Cube")
            }
            if (c.autoAdd) { // clear the auto-add flag
                changed = true
                dao.setAutoAdd(c.id, false)
            }
        }
        return changed
    }

    /**
     * File reviewed [errors] into folders. If [split] is set, each error is filed into the
     * folder linked to its CHECKER and/or CUBE label (created if needed). If not, all errors are
     * passed to [addBlunders] with folder id -1. A position already present is skipped. Returns
     * the number added.
     */
    suspend fun fileErrors(
        errors: List<SavedBlunder>,
        split: Boolean,
        jacoby: suspend (matchId: Long?) -> Boolean
    ): Int {
        if (!split) {
            // -1 checks for duplicates against all saved positions.
            return addBlunders(errors, -1L, jacoby)
        }
        var added = 0
        for (kind in listOf(AutoLabel.CHECKER, AutoLabel.CUBE)) {
            // An error carrying both labels lands in both subsets, so it is filed into both
            // folders and counted twice in the total.
            val subset = errors.filter { kind.name in it.labels }
            if (subset.isEmpty()) continue
            // Resolve the folder by its linked filter, creating it if needed.
            val folderId = linkedFolder(setOf(kind.name), true)
            // A null folder id drops that label's errors without counting them.
            if (folderId != null) added += addBlunders(subset, folderId, jacoby)
        }
        return added
    }

    suspend fun addBlunders(blunders: List<SavedBlunder>, folderId: Long, jacoby: suspend (matchId: Long?) -> Boolean): Int {
        // With -1 the check spans every saved position; otherwise only the target folder, so a
        // position held in another folder is still added.
        val existing = (if (folderId == -1L) dao.all()
                         else dao.inCategory(folderId)).map { it.xgid to it.doubled }.toHashSet()
        var added = 0
        for (b in blunders) {
            // jacoby is called once per blunder with its match id, and blunders that
            // StudyPosition.of cannot build are skipped.
            val pos = StudyPosition.of(b.decision, b.entity.matchLength, jacoby(b.entity.matchId)) ?: continue
            // The key is xgid plus doubled, so one xgid with different doubled flags counts as two
            // positions.
            if ((pos.xgid to pos.doubled) in existing) continue
            val analysis = if (b.decision.checker != null || b.decision.cubeEval != null)
                PositionAnalysis(b.decision.checker, b.decision.cubeEval, "Game analysis") else null
            save(
                p = pos, source = "Blunder list", note = "", folderIds = listOf(folderId),
                analysis = analysis, labels = b.labels, played = MyAnswer.played(b.decision)
            )
            // Recording the pair keeps a repeat within the same input list from being saved twice.
            existing += pos.xgid to pos.doubled
            added++
        }
        return added
    }

    // Turns DAO rows into decoded saved positions and keeps categories ordered by their sort field.
    // Position reads choose a query by category id, with -1 meaning uncategorized.
    // ── Reading ───────────────────────────────────────────────

    /** Positions in one category; null gives all positions, -1 the uncategorized ones. */
    suspend fun positions(categoryId: Long?): List<SavedPosition> {
        val rows = when (categoryId) {
            null -> dao.all()
            UNCATEGORIZED -> dao.uncategorizedPositions()
            else -> dao.inCategory(categoryId)
        }
        // Rows that decode maps to null are dropped, not reported.
        return rows.mapNotNull(::decode)
    }

    /**
     * Positions in any of the given categories (-1 stands for uncategorized).
     * A position comes out once, however many of the selected categories it
     * belongs to.
     */
    suspend fun positionsIn(categoryIds: Collection<Long>): List<SavedPosition> {
        // -1 is kept out of inCategories; uncategorized rows are appended and duplicates removed
        // by row id.
        val real = categoryIds.filter { it != UNCATEGORIZED }
        val rows = buildList {
            addAll(dao.inCategories(real))
            if (UNCATEGORIZED in categoryIds)
                addAll(dao.uncategorizedPositions())
        }.distinctBy { it.id }
        return rows.mapNotNull(::decode)
    }

    /**
     * Returns null when the row is missing or fails to decode.
     */
    suspend fun position(id: Long): SavedPosition? =
        dao.position(id)?.let(::decode)

    suspend fun categoriesOf(id: Long): List<Long> = dao.categoriesOf(id)

    // ── Categories ────────────────────────────────────────────

    suspend fun createCategory(name: String): Long {
        // Sorts 1, 2 and 5 give the new category 6; an empty table gives 1.
        val sort = (dao.categories().maxOfOrNull { it.sort } ?: 0) + 1
        return dao.insertCategory(CategoryEntity(name = name.trim(), sort = sort))
    }

    suspend fun renameCategory(id: Long, name: String) {
        dao.renameCategory(id, name.trim())
    }

    suspend fun deleteCategory(id: Long) {
        dao.unlinkCategory(id)       // detach its positions before deleting it
        dao.deleteCategory(id)
    }

    suspend fun moveCategory(id: Long, by: Int) {
        val all = dao.categories().toMutableList()
        val i = all.indexOfFirst { it.id == id }
        val j = i + by
        if (i < 0 || j < 0 || j >= all.size) return
        // With four categories, index 1 moved by 2 lands at index 3; out-of-range moves write
        // nothing.
        all.add(j, all.removeAt(i))
        // Sorts are renumbered from 0 to list indices, writing only changed rows.
        all.forEachIndexed { index, c -> if (c.sort != index) dao.setSort(c.id, index) }
    }

    // Stores study positions through a PositionDao, keyed by XGID plus doubled flag, encoding
    // analysis, answer and played move with appJson and labels with encodeLabels. save looks up the
    // key first, then inserts or merges, and links categories to the resulting id.
    /**
     * Save a position. If it's already stored (same XGID and doubled flag) we MERGE: keep its note
     * unless it is blank, attach the analysis/answer/played move if it has none yet, and just add
     * the categories (never create a duplicate).
     */
    suspend fun save(
        p: StudyPosition,
        source: String,
        note: String,
        folderIds: Collection<Long>,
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
                    source = source, savedAt = System.currentTimeMillis(),
                    analysis = analysis?.let { appJson.encodeToString(it) },
                    myAnswer = answer?.let { appJson.encodeToString(it) },
                    labels = labels?.let { encodeLabels(it) } ?: "",
                    played = played?.let { appJson.encodeToString(it) },
                ),
            )
        } else {
            // Source, savedAt and beavers keep their stored values; a stored blank note with new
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
        folderIds.filter { it != -1L }.forEach { dao.link(PositionCategoryEntity(id, it)) }
        // Callers get the same id that the categories were linked to.
        return id
    }

    // Reads and writes positions through the DAO, storing analyses and answers as JSON strings in
    // entity fields. Each setter loads the entity by id, stops silently (or returns null) when it
    // is missing, and writes back a copy with only the chosen fields replaced. markAllObsolete
    // rewrites every stored analysis in one pass, while recordAnswer appends a history row instead
    // of changing the position.
    /**
     * Alle Stellungen als "veraltet" markieren, vgl. [PositionAnalysis.markedObsolete].
     * Gibt die Zahl der geänderten Stellungen zurück.
     */
    suspend fun markAllObsolete(): Int {
        var n = 0
        for (e in dao.all()) {
            // Rows with no analysis, or whose JSON fails to decode, are skipped rather than
            // aborting the whole pass.
            val a = e.analysis?.let { runCatching { appJson.decodeFromString(PositionAnalysis.serializer(), it) }.getOrNull() }
                ?: continue
            // A null result from markedObsolete means nothing changed, so the row is neither
            // written nor counted; n therefore counts only rows actually updated.
            val marked = a.markedObsolete() ?: continue
            dao.update(e.copy(analysis = appJson.encodeToString(PositionAnalysis.serializer(), marked)))
            n++
        }
        return n
    }

    /** Analyse-Ergebnis einer Stellung speichern. */
    suspend fun setAnalysis(id: Long, a: PositionAnalysis) {
        val e = dao.position(id) ?: return
        dao.update(e.copy(analysis = appJson.encodeToString(PositionAnalysis.serializer(), a)))
    }

    /** Die vom Nutzer im Quiz eingetragene Antwort speichern bzw. entfernen. */
    suspend fun setAnswer(id: Long, a: MyAnswer?) {
        val e = dao.position(id) ?: return
        // A null answer stores null, which clears any saved answer.
        val json = a?.let { appJson.encodeToString(MyAnswer.serializer(), it) }
        dao.update(e.copy(myAnswer = json))
    }

    /** Freitext-Notiz zur Stellung speichern (ohne führende und folgende Leerzeichen). */
    suspend fun setNote(id: Long, note: String) {
        val e = dao.position(id) ?: return
        dao.update(e.copy(note = note.trim()))
    }

    /**
     * Ergebnis erfassen: die Quiz-Zähler über [counted] aktualisieren und das
     * letzte Verdikt, die eingetragene Antwort (sonst die bisherige) und den
     * Trend mitspeichern. Gibt die aktualisierte Stellung zurück (oder null,
     * wenn es die Stellung nicht gibt).
     */
    suspend fun setResult(id: Long, verdict: QuizVerdict, answer: MyAnswer? = null, trend: AutoLabel? = null): PositionEntity? {
        val e = dao.position(id) ?: return null
        // Counters are first adjusted through counted with a step of 1; a null answer keeps the
        // previous lastAnswer, while a null trend clears lastTrend.
        val updated = e.counted(verdict, 1).copy(
            lastRight = verdict == QuizVerdict.RIGHT,
            lastNeutral = verdict == QuizVerdict.NEUTRAL,
            lastAnswer = answer?.let { appJson.encodeToString(MyAnswer.serializer(), it) } ?: e.lastAnswer,
            lastTrend = trend?.name,
        )
        dao.update(updated)
        return updated
    }

    /** Antwort in den Verlauf ([QuizAnswerEntity]) aufnehmen. */
    suspend fun recordAnswer(id: Long, verdict: QuizVerdict, error: Float, cube: Boolean, match: Boolean, at: Long, answer: MyAnswer?) {
        // No position lookup happens first.
        dao.insertAnswer(
            QuizAnswerEntity(
                at = at, positionId = id, verdict = verdict.name, error = error,
                cube = cube, match = match,
                answer = answer?.let { appJson.encodeToString(MyAnswer.serializer(), it) },
            )
        )
    }

    // Wraps PositionDao so callers get decoded data: stored answer JSON becomes MyAnswer, and
    // verdict corrections rewrite counts and flags before one update. Category membership is
    // replaced by unlinking all of a position's links and then linking each requested ID.
    suspend fun quizAnswers() = dao.quizAnswers()

    suspend fun answersOf(id: Long): List<Pair<QuizAnswerEntity, MyAnswer?>> =
        dao.quizAnswersOf(id).map { ans ->
            ans to ans.answer?.let {
                // An answer whose JSON fails to decode yields null just like a missing one, so one
                // bad row never fails the whole list.
                runCatching { appJson.decodeFromString<MyAnswer>(it) }.getOrNull()
            }
        }

    suspend fun folderLinks() = dao.folderLinks()

    suspend fun savedPosition(id: Long): SavedPosition? = dao.position(id)?.let { decode(it) }

    /**
     * 正誤の付け直しに合わせて quiz_count を付け替え、正解・中立の状態表記も更新する。
     * 更新後の局面を返す（局面が無ければ null）。
     */
    suspend fun fixResult(id: Long, from: QuizVerdict, to: QuizVerdict): PositionEntity? {
        val p = dao.position(id) ?: return null
        // Moves one count from the old verdict to the new one; when from equals to, the two deltas
        // cancel and only the flags are rewritten.
        val counted = p.counted(from, -1).counted(to, +1)
        val updated = counted.copy(
            lastRight = (to == QuizVerdict.RIGHT),
            lastNeutral = (to == QuizVerdict.NEUTRAL),
        )
        dao.update(updated)
        return updated
    }

    private fun PositionEntity.counted(v: QuizVerdict, delta: Int) = withQuizCount(v, delta)

    // ---- 所属カテゴリの編集（unlink → 必要分 link）----
    /** [categoryIds] をその局面の所属カテゴリとして設定する（指定外は外す）。 */
    suspend fun setCategories(id: Long, categoryIds: Collection<Long>) {
        // Unlinking first makes this a replacement, so an empty collection leaves the position in
        // no category.
        dao.unlinkPosition(id)
        // 未整理（-1）はリンクしない
        categoryIds.filter { it != -1L }
            .forEach { dao.link(PositionCategoryEntity(id, it)) }
    }

    /** 複数の局面を複数の既存カテゴリ（ID）に追加する。未整理（-1）は除外。 */
    suspend fun addToFolders(ids: Collection<Long>, folderIds: Collection<Long>) {
        val targets = folderIds.filter { it != -1L }
        for (id in ids) {
            for (fid in targets) {
                dao.link(PositionCategoryEntity(id, fid))
            }
        }
    }

    // Manages saved positions through the DAO: copying or moving them between folders, flagging
    // them learned, and deleting them. settleAtBalance picks positions with atBalance, then learns
    // or removes each one, and returns how many it handled.
    /** Adds [ids] to [folderIds] (ignoring [OUT]) and unlinks them from [from] unless it is a target. */
    suspend fun moveToFolders(ids: Collection<Long>, from: Long?, folderIds: Collection<Long>) {
        val targets = folderIds.filter { it != OUT }
        // When every target is OUT, nothing changes and the source link stays.
        if (targets.isEmpty()) return
        addToFolders(ids, targets)
        // Example: from=3 and folderIds=[3,5] links ids to 3 and 5 and keeps them in 3.
        if (from == null || from == OUT || from in targets) return
        removeFromFolder(ids, from)
    }

    /** Unlinks [ids] from the folder [folderId]. */
    suspend fun removeFromFolder(ids: Collection<Long>, folderId: Long) {
        for (id in ids) dao.unlink(id, folderId)
    }

    /** Deletes the position outright, removing it from every folder. */
    suspend fun remove(id: Long) {
        // Clears all folder links for the id before deleting the position row.
        dao.unlinkPosition(id)
        dao.deletePosition(id)
    }

    /** Flags positions learned, leaving the learned pile as it is. */
    suspend fun markLearned(ids: Collection<Long>) {
        val now = System.currentTimeMillis()
        for (id in ids) dao.setLearned(id, now)
    }

    /** Flags a position learned and trims the learned pile to [keep]. */
    suspend fun learn(id: Long, keep: Int) {
        dao.setLearned(id, System.currentTimeMillis())
        trimLearned(keep)
    }

    /**
     * Every position whose quiz balance is at least [min], except those in the
     * favourites folder.
     */
    suspend fun atBalance(min: Int): List<SavedPosition> {
        val favourites = favouritesFolder(create = false)
        return positions(null).filter { p ->
            p.quizBalance >= min &&
                (favourites == null || favourites !in dao.categoriesOf(p.id))
        }
    }

    /** Settles every position at or above [min] balance: [learn] or [remove]. */
    suspend fun settleAtBalance(min: Int, toLearned: Boolean, keep: Int): Int {
        // The list is fixed before any change, so its size is the count settled.
        val due = atBalance(min)
        for (p in due) if (toLearned) learn(p.id, keep) else remove(p.id)
        return due.size
    }

    // Wraps the positions DAO to list learned positions, clear learned marks, trim the learned list
    // and delete positions undoably. removeForUndo snapshots a position and its folder links before
    // deleting it, and restore reinserts that snapshot.
    /** Every learned position that decodes; rows that fail to decode are skipped. **/
    suspend fun learned(): List<SavedPosition> = dao.learned().mapNotNull { decode(it) }

    /**
     * Remove these positions from the learned set (un-learn). Pass [resetCounters] to also zero
     * the position's counters.
     */
    suspend fun unlearn(ids: Collection<Long>, resetCounters: Boolean = false) {
        for (id in ids) {
            dao.setLearned(id, null)
            if (resetCounters) {
                // Ids with no stored row skip the counter reset.
                dao.position(id)?.let { dao.update(it.copy(quizRight = 0, quizWrong = 0, quizNeutral = 0)) }
            }
        }
    }

    /** Takes positions back out of the learned set, keeping their counters. */
    suspend fun putBackLearned(ids: Collection<Long>) = unlearn(ids)

    suspend fun trimLearned(keep: Int): Int {
        // Keeps the first [keep] learned positions and drops the rest through the sync DAO.
        val old = dao.learned().drop(keep.coerceAtLeast(0))
        for (p in old) db.sync().dropPosition(p.id)
        return old.size
    }

    /**
     * Delete a position and capture its folders, so [restore] can undo the deletion.
     */
    suspend fun removeForUndo(id: Long): DeletedPosition? {
        // An unknown id deletes nothing and returns null.
        val e = dao.position(id) ?: return null
        // Read before remove runs, while the links still exist.
        val cats = dao.categoriesOf(id)
        remove(id)
        return DeletedPosition(e, cats)
    }

    /** Undo a delete: restore the position + those of its folders that still exist (no-op if it still exists). */
    suspend fun restore(d: DeletedPosition) {
        // Skipping here avoids inserting a second row with the same id.
        if (dao.position(d.entity.id) != null) return
        dao.insert(d.entity)
        // Folders deleted since the snapshot are left out.
        val existing = dao.categories().map { it.id }.toSet()
        d.folders.filter { it in existing }.forEach { dao.link(PositionCategoryEntity(d.entity.id, it)) }
    }

    // Manages the stored library of study positions through the DAO: removing one position, the
    // blunder-list positions or all of them, exporting chosen positions as text, and previewing an
    // import. Removal always drops category links before the position rows. The preview reads
    // either a JSON positions file or plain lines of position text, and counts the entries that
    // fail to parse.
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
            val catIds = categoryIds.filter { it != UNCATEGORIZED }
            // A position found through several chosen categories, or through both queries, is kept
            // once by id.
            buildList {
                addAll(dao.inCategories(catIds))
                if (categoryIds.contains(UNCATEGORIZED)) addAll(dao.uncategorizedPositions())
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

    // Stores imported study positions and turns label sets and position lists into text and back.
    // import walks the preview rows in order, filters each row's categories against the chosen set,
    // parses the position and passes it to save with the category ids. A name-to-id map, filled
    // from the dao before the loop, is shared by all rows, so each category is looked up or created
    // only once. encodeLabels and storedLabels use "-" to tell a deliberately empty label set apart
    // from no stored labels.
    /** Import a previewed file, mapping each file category to an existing
     *  category (created on demand). Positions whose categories are all
     *  deselected are skipped; positions without categories go to
     *  [otherCategory] when it is not blank. Returns the number of positions
     *  that were not stored before. */
    suspend fun import_(preview: ImportPreview, categories: Set<String>, otherCategory: String?): Int {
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
                analysis = row.analysis, answer = row.myAnswer,
                labels = row.labels.toSet().ifEmpty { null }, played = row.played,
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
}
