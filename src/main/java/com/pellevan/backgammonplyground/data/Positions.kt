/*
 * Adjusts a stored position's quiz tally for one verdict by returning a new entity, leaving the
 * original untouched.
 */
package com.pellevan.backgammonplyground.data

/* Returns a copy with the quiz counter for [verdict] changed by [by], never
 * dropping below zero. */
fun PositionEntity.withQuizCount(verdict: QuizVerdict, by: Int): PositionEntity = when (verdict) {
	// Example: quizRight 1 with by = -3 gives -2, clamped to 0.
	QuizVerdict.RIGHT -> copy(quizRight = (quizRight + by).coerceAtLeast(0))
	QuizVerdict.NEUTRAL -> copy(quizNeutral = (quizNeutral + by).coerceAtLeast(0))
	QuizVerdict.WRONG -> copy(quizWrong = (quizWrong + by).coerceAtLeast(0))
}
