/*
 * Bundles a stored position row with its decoded position, optional analysis and answers, and its
 * labels, while id and the quiz balance read straight from the row.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.StudyPosition

data class SavedPosition(
    val entity: PositionEntity,
    val position: StudyPosition,
    val analysis: PositionAnalysis?,
    val answer: MyAnswer?,
    val labels: Set<String>,
    val played: MyAnswer? = null,
    val lastAnswer: MyAnswer? = null,
) {
    val id: Long get() = entity.id
    /**
     * This is negative when wrong answers outnumber right ones; for example, 3 right and 5 wrong
     * gives -2.
     */
    val quizBalance: Int get() = entity.quizRight - entity.quizWrong
}
