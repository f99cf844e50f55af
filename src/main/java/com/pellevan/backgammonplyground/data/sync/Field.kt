/*
 * Holds the string keys sync uses for field names as compile-time constants, so each use inlines
 * the literal.
 */
package com.pellevan.backgammonplyground.data.sync

/** Field names used by sync. */
object Field {
    /**
     * FAVOURITE maps to "fav", so renaming the constant leaves the key unchanged, but editing the
     * string changes it.
     */
    const val BODY = "body"; const val STATS = "stats"; const val FAVOURITE = "fav"; const val NOTE = "note"
    const val ANSWER = "answer"; const val PLAYED = "played"; const val LABELS = "labels"
    const val LEARNED = "learned"; const val QUIZ = "quiz"; const val ANALYSIS = "analysis"
	const val DELETED: String = "deleted"
	const val RESTORED: String = "restored"
	const val LINKED: String = "linked"
	const val DROPPED: String = "dropped"
}
