/*
 * Fills a produceState value with a position's stored quiz answers, each paired with its MyAnswer.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.ProduceStateScope

import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.data.QuizAnswerEntity
import com.pellevan.backgammonplyground.data.SavedPosition

private suspend fun ProduceStateScope<List<Pair<QuizAnswerEntity, MyAnswer?>>>.loadEarlierAnswers(
    st: QuizState, vm: QuizViewModel, sp: SavedPosition,
) {
    // Only a detached set quiz skips the lookup and shows an empty list; every other case loads by
    // the position's id.
    value = if (st.detached && st.setQuiz) emptyList() else vm.app.positions.answersOf(sp.id)
}
