/*
 * The cards of a game quiz: a stored match's decisions read from the repository, the picked ones
 * turned into study positions from the decider's side with the game's own analysis, and the title
 * the quiz header shows for the match.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.GameQuiz
import com.pellevan.backgammonplyground.core.GameQuizPick
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.Opponent
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.data.PositionEntity
import com.pellevan.backgammonplyground.data.SavedPosition

/** The match and its quiz pool (every game's scored decisions), or null when the match is gone. */
suspend fun gameQuizDecisions(app: PlyGroundApp, matchId: Long): Pair<MatchEntity, List<GameQuizPick>>? {
    val m = app.repository.match(matchId) ?: return null
    val games = app.repository.games(matchId).map { (_, g) -> g.decisions }
    return m to GameQuiz.decisions(games, m.length)
}

/**
 * The picked decisions as quiz cards, and the ids of the cards that are the opponent's decisions.
 * A card's id is negative and unique within the match, so it never names a saved position.
 */
fun gameQuizCards(m: MatchEntity, picks: List<GameQuizPick>): Pair<List<SavedPosition>, Set<Long>> {
    val theirs = mutableSetOf<Long>()
    val cards = picks.mapNotNull { pick ->
        val d = pick.decision
        val pos = StudyPosition.of(d, m.length, m.jacoby) ?: return@mapNotNull null
        val id = -(pick.game * 10_000L + pick.index + 1)
        if (d.player != 0) theirs += id
        val analysis = if (d.checker != null || d.cubeEval != null)
            PositionAnalysis(d.checker, d.cubeEval, "Game analysis") else null
        SavedPosition(
            PositionEntity(id = id, xgid = pos.xgid, doubled = pos.doubled, beavers = pos.beavers,
                note = "Game ${pick.game + 1}", source = matchTitle(m), savedAt = m.startedAt),
            pos, analysis, null, emptySet(), MyAnswer.played(d),
        )
    }
    return cards to theirs
}

/** "5-point match vs <opponent>" or "Unlimited session vs <opponent>". */
fun matchTitle(m: MatchEntity): String =
    (if (m.length == 0) "Unlimited session" else "${m.length}-point match") + " vs ${Opponent.name(m.cpuLevel)}"
