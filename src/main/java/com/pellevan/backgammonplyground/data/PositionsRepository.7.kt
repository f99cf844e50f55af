/*
 * Wraps PositionDao so callers get decoded data: stored answer JSON becomes MyAnswer, and verdict
 * corrections rewrite counts and flags before one update. Category membership is replaced by
 * unlinking all of a position's links and then linking each requested ID.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.MyAnswer
import kotlinx.serialization.decodeFromString

class PositionsRepository(private val dao: PositionDao) {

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
            isRightResult = (to == QuizVerdict.RIGHT),
            isNeutralResult = (to == QuizVerdict.NEUTRAL),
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

}
