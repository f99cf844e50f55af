/*
 * Reads and writes positions through the DAO, storing analyses and answers as JSON strings in
 * entity fields. Each setter loads the entity by id, stops silently (or returns null) when it is
 * missing, and writes back a copy with only the chosen fields replaced. markAllObsolete rewrites
 * every stored analysis in one pass, while recordAnswer appends a history row instead of changing
 * the position.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.AutoLabel
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionAnalysis

class PositionsRepository(private val dao: PositionDao) {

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
        dao.update(e.copy(answer = json))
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
        // previous lastAnswer, while a null trend clears myTrend.
        val updated = counted(e, verdict, 1).copy(
            lastCorrect = verdict == QuizVerdict.RIGHT,
            lastNeutral = verdict == QuizVerdict.NEUTRAL,
            lastAnswer = answer?.let { appJson.encodeToString(MyAnswer.serializer(), it) } ?: e.lastAnswer,
            myTrend = trend?.name,
        )
        dao.update(updated)
        return updated
    }

    /** Antwort in den Verlauf ([QuizAnswerEntity]) aufnehmen. */
    suspend fun recordAnswer(id: Long, verdict: QuizVerdict, error: Float, cube: Boolean, match: Boolean, at: Long, answer: MyAnswer?) {
        // The error argument goes into the equity column, and no position lookup happens first.
        dao.insertAnswer(
            QuizAnswerEntity(
                at = at, positionId = id, verdict = verdict.name, equity = error,
                matchCube = cube, matchAutoplay = match,
                answer = answer?.let { appJson.encodeToString(MyAnswer.serializer(), it) },
            )
        )
    }
}
