/*
 * Repository reads and writes match data through a MatchDao. Game states and decision records are
 * stored as JSON and decoded with appJson, and any row that fails to decode is dropped rather than
 * raised as an error. Reanalysis checks and restoring depend on the original record stored on a
 * game entry. Blunder lists are decoded, filtered by labels, optionally cut down to entries not
 * yet in the library, then sorted. Study positions merge a match's game decisions with its
 * unmarked saved blunders.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.GameState
import com.pellevan.backgammonplyground.core.Labels
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.core.XgImport
import com.pellevan.backgammonplyground.core.XgRules

class Repository(private val dao: MatchDao) {

    /** Ursprünglich gespeicherter Spielstand von [e], oder null, wenn keiner vorliegt oder er nicht lesbar ist. */
    private fun original(e: GameEntity): GameState? {
        val raw = e.originalRecord ?: return null
        // Any decode failure, not just malformed JSON, becomes null, so callers cannot tell an
        // unreadable original from a missing one.
        return try { appJson.decodeFromString(GameState.serializer(), raw) } catch (_: Throwable) { null }
    }

    /** True, wenn die Partie seit dem Import neu ausgewertet wurde (ein Original liegt bereit). */
    fun reanalyzedSinceImport(e: GameEntity, g: GameState): Boolean =
        original(e)?.let { XgImport.reanalyzed(it, g) } == true

    /** Stellt den Spielstand vor der Analyse wieder her und speichert ihn; Rückgabe: (Eintrag, Spielstand) oder null ohne Original. */
    suspend fun restoreOriginal(e: GameEntity, g: GameState, matchLength: Int): Pair<GameEntity, GameState>? {
        val orig = original(e) ?: return null
        val game = XgImport.restored(orig, g)
        // The returned entity is whatever saveReanalyzedGame produces for the restored state, not
        // the entity passed in.
        return saveReanalyzedGame(e, game, matchLength) to game
    }

    /** Gespeicherte Blunder [sort]iert, optional auf Label-Familien [filter] und Gemerkte beschränkt. */
    suspend fun blunders(
        sort: BlunderSort,
        filter: Set<String> = emptySet(),
        marked: Boolean = false,
    ): List<SavedBlunder> {
        // A bad record skips only its own row, and an empty label filter keeps every row.
        val rows = dao.blunders(marked).mapNotNull { e ->
            try {
                SavedBlunder(e, appJson.decodeFromString(DecisionRecord.serializer(), e.record))
            } catch (_: Throwable) { null }
        }.filter { filter.isEmpty() || Labels.matches(it.labels, filter) }
        // Bei Gemerkten nur die, die noch nicht in der Bibliothek liegen.
        val pool = if (marked) notInLibrary(rows) else rows
        return when (sort) {
            // NEWEST keeps the order the DAO returned the rows in.
            BlunderSort.NEWEST -> pool
            BlunderSort.BIGGEST -> pool.sortedByDescending { it.entity.error }
        }
    }

    suspend fun removeBlunder(id: Long) {
        dao.deleteBlunder(id)
    }

    /** Stellen des Matches [matchId], deren Fehler den [min]-Schwellwert erreicht, aus den Entscheidungen
     *  der Spiele; dazu die Stellen der nicht gemerkten gespeicherten Blunder, ohne Duplikate.
     *  Leer, wenn das Match fehlt. */
    suspend fun errorPositions(matchId: Long, min: Severity): List<StudyPosition> {
        val m = dao.match(matchId) ?: return emptyList()
        // Each decision's scoredError is scaled by this match-length factor before its severity is
        // graded, and a missing error counts as 0.
        val f = XgRules.errorFactor(m.length)
        val fromGames = games(matchId).flatMap { (_, g) ->
            g.decisions.filter { d -> XgRules.severity((d.scoredError ?: 0f) * f).atLeast(min) }
                .mapNotNull { StudyPosition.of(it, m.length, m.jacoby) }
        }
        // Each blunder uses its own stored matchLength but takes the Jacoby setting from the
        // match.
        val fromBlunders = dao.blundersOfMatch(matchId).filter { !it.marked }.mapNotNull { e ->
            val rec = try { appJson.decodeFromString(DecisionRecord.serializer(), e.record) } catch (_: Throwable) { null }
            rec?.let { StudyPosition.of(it, e.matchLength, m.jacoby) }
        }
        // Positions count as duplicates when both xgid and doubled match, and distinctBy keeps the
        // first, so game positions win over blunder positions.
        return (fromGames + fromBlunders).distinctBy { it.xgid to it.doubled }
    }

    /** Entfernt die gespeicherten Blunder eines Matches und gibt die Anzahl zurück. */
    suspend fun removeBlundersOf(matchId: Long): Int = dao.deleteBlundersOfMatch(matchId)

    suspend fun blunderCount(): Int = dao.blunderCount()
}
