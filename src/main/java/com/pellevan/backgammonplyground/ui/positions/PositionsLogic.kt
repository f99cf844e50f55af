/*
 * Builds engine jobs for saved study positions and turns their results into answer errors, cube
 * verdicts and screen text. positionAnalysis, deepenPlays and comparePlays each return a closure
 * that takes a SearchEngine and yields a PositionAnalysis. The analyze* functions pass that
 * closure to app.engine.run, or to runBackground when the engine has two slots. Positions with
 * dice get a checker analysis; positions without dice get a cube decision. The error helpers take
 * the best choice's equity minus the answer's, scale it by the position's error factor, and feed
 * the quiz filter, the standard check and the library averages.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.AnalysisSettings
import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.Candidate
import com.pellevan.backgammonplyground.core.CheckerAnalysis
import com.pellevan.backgammonplyground.core.CubeContext
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DecisionMath
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.Dice
import com.pellevan.backgammonplyground.core.DiceSource
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.Labels
import com.pellevan.backgammonplyground.core.MatchController
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.MoveGenerator
import com.pellevan.backgammonplyground.core.MoveNotation
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.NewErrors
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.PositionIds
import com.pellevan.backgammonplyground.core.PositionSetup
import com.pellevan.backgammonplyground.core.QuizFilter
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.data.ErrorUnit
import com.pellevan.backgammonplyground.data.ErrorsMode
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.engine.SearchEngine
import com.pellevan.backgammonplyground.engine.Waiting
import com.pellevan.backgammonplyground.ui.components.describeAction
import com.pellevan.backgammonplyground.ui.components.err

import kotlin.math.abs
import kotlin.math.max

import kotlinx.coroutines.flow.first

/*
 * Helpers and engine activities for the Positions screens.
 */

/** A position passes the filter when its visible labels match the filter's
 * visible labels (no visible label in the filter matches any) and its quiz
 * record passes the quiz filter. */
internal fun passesFilter(p: SavedPosition, filter: Set<String>, s: Settings): Boolean {
    // A filter with no visible labels skips the label test, so only the quiz record decides.
    val shown = s.visible(filter)
    // The position's labels are also cut down to visible ones, so hidden labels on either side
    // never change the label result.
    if (shown.isNotEmpty() && !Labels.matches(s.visible(p.labels), shown)) return false
    // The quiz filter gets the whole filter set, hidden labels included, together with the right,
    // wrong and neutral counts.
    return QuizFilter.matches(
        p.entity.quizRight, p.entity.quizWrong, filter, p.entity.quizNeutral
    )
}

/** "N right, M missed[, K neutral] · balance ±B" — a saved position's quiz
 * record. */
fun quizCountText(p: SavedPosition): String {
    // Only a positive balance gets a sign added: 2 gives "+2", while 0 and -1 print as they are.
    val balance = p.quizBalance
    // The neutral part appears only when the neutral count is above zero. With 3 right, 1 missed,
    // no neutral and a balance of 2, the text is "3 right, 1 missed · balance +2".
    val neutral = if (p.entity.quizNeutral > 0) ", ${p.entity.quizNeutral} neutral" else ""
    return "${p.entity.quizRight} right, ${p.entity.quizWrong} missed$neutral · " +
        "balance ${if (balance > 0) "+$balance" else "$balance"}"
}

/**
 * Evaluate a library position for quizzing, at the quiz depths from the
 * settings.
 */
internal suspend fun analyzeForQuiz(
    app: PlyGroundApp, p: StudyPosition, s: Settings, keep: List<Move> = emptyList()
): PositionAnalysis? =
    analyzePosition(
        app, p, s.analysisEngine, s.quizCheckerDepth(p.ctx().matchLength > 0),
        s.quizCubeDepth(p.ctx().matchLength > 0), keep = keep,
    )

/**
 * Run the full position analysis at the settings' analysis depths; [waiting]
 * is passed on to the engine run.
 */
suspend fun analyzePosition(
    app: PlyGroundApp, p: StudyPosition, s: Settings, waiting: Waiting? = null,
    keep: List<Move> = emptyList(),
): PositionAnalysis? = analyzePosition(
    app, p, s.analysisEngine, s.checkerDepth(p.ctx().matchLength > 0),
    s.cubeDepth(p.ctx().matchLength > 0), waiting, keep,
)

/**
 * The other analyzePosition overload delegates here. Whether matchLength > 0 decides whether the
 * match or the money depths are used.
 */
suspend fun analyzePosition(
    app: PlyGroundApp, p: StudyPosition, engine: EngineKind, checker: Depth, cube: Depth,
    waiting: Waiting? = null, keep: List<Move> = emptyList(),
): PositionAnalysis? =
    app.engine.run(engine, waiting, positionAnalysis(p, engine, checker, cube, keep))

/**
 * Analyze as a background job when the engine has two slots; otherwise a
 * plain run on the analysis engine.
 */
suspend fun analyzeInBackground(
    app: PlyGroundApp, p: StudyPosition, s: Settings, keep: List<Move> = emptyList(),
): PositionAnalysis? {
    // The closure is built first and the run target is chosen after, so both paths search at the
    // same depths.
    val block = positionAnalysis(
        p, s.analysisEngine, s.checkerDepth(p.ctx().matchLength > 0),
        s.cubeDepth(p.ctx().matchLength > 0), keep = keep,
    )
    // runBackground takes only the closure, with no engine kind or Waiting value. The fallback
    // runs on the analysis engine with no Waiting value.
    return if (app.engine.twoSlots) app.engine.runBackground(block)
    else app.engine.run(s.analysisEngine, null, block)
}

/** [analyzeInBackground] at the quiz's settings depth. */
internal suspend fun analyzeForQuizInBackground(
    app: PlyGroundApp, p: StudyPosition, s: Settings, keep: List<Move> = emptyList(),
): PositionAnalysis? {
    // Same as analyzeInBackground, except that the depths come from the quiz settings.
    val block = positionAnalysis(
        p, s.analysisEngine, s.quizCheckerDepth(p.ctx().matchLength > 0),
        s.quizCubeDepth(p.ctx().matchLength > 0), keep = keep,
    )
    return if (app.engine.twoSlots) app.engine.runBackground(block)
    else app.engine.run(s.analysisEngine, null, block)
}

/**
 * A position's full evaluation — checker candidates (the first of [keep]
 * analysed with the position, the rest deepened in afterwards) or the cube
 * decision, captioned with the engine name and the depth reached.
 */
internal fun positionAnalysis(
    p: StudyPosition, engine: EngineKind, checker: Depth, cube: Depth,
    keep: List<Move>,
): (SearchEngine) -> PositionAnalysis = { e ->
    val dice = p.dice
    if (dice != null) {
        // A fresh controller is built for each run and carries both depth codes, though only the
        // checker depth is passed to the searches below.
        val c = MatchController(e, DiceSource.secure(), AnalysisSettings(checker.code, cube.code))
        // Empty moves are dropped, and moves that lead to the same board for player 0 are kept
        // once. Two notations of the same play are therefore searched only once.
        val moves = keep.filter { !it.isEmpty() }.distinctBy { p.board.applyMove(0, it) }
        // The first kept move goes into the main analysis as the played move. The rest are merged
        // in afterwards at checker.code by deepenIn.
        val a = e.deepenIn(
            c, p, c.analyzeChecker(p.board, p.ctx(), dice, moves.firstOrNull(), checker.code),
            moves.drop(1), checker.code,
        )
        // The caption uses the engine's name, or the engine kind's label when the name is blank,
        // plus the depth actually reached (a.plies), which can differ from the depth asked for.
        PositionAnalysis(
            a, null, "${e.name.ifBlank { engine.label }} ${Depth.of(a.plies).label()}",
        )
    } else {
        // Without dice the position is a cube decision and is searched at the cube depth.
        val c = e.cubeDecision(p.board, p.ctx(), cube.code)
        // When the result records no plies, the caption falls back to the requested cube code.
        PositionAnalysis(
            null, c, "${e.name.ifBlank { engine.label }} ${
                Depth.of(c.plies ?: cube.code).label(true)
            }",
        )
    }
}

/**
 * Deepens each of [moves] into [start] unless it was already searched as
 * deeply as the top candidate: the play is valued alone at the top
 * candidate's depth when possible, otherwise the position is re-analysed
 * with [c] at [plies] for that play only.
 */
private fun SearchEngine.deepenIn(
    c: MatchController,
    p: StudyPosition,
    start: CheckerAnalysis,
    moves: List<Move>,
    plies: Int,
): CheckerAnalysis {
    // Each move's result becomes the input for the next move, so later moves are checked against
    // candidates that already hold the earlier ones.
    var a = start
    for (m in moves) {
        // Moves that cannot be applied count as covered in searchedDeeply and are skipped here.
        if (searchedDeeply(p, a, m)) continue
        // valued alone only when the top candidate's depth code is below 100
        val predecessor = a.candidates.firstOrNull()?.plies?.takeIf { it < 100 }
        // With no candidates, or a top depth code of 100 or more, predecessor is null. The move
        // then goes straight to the full re-analysis.
        val valued = predecessor?.let {
            // The timing below is used only for the log line.
            val t0 = System.nanoTime()
            // When valuePlay returns null, valued stays null and the full re-analysis below is
            // used instead.
            valuePlay(p.board, p.ctx(), m, it)?.also { _ ->
                AppLog.i(
                    "Play valued alone at ${Depth.of(it).label()} in " +
                        "${(System.nanoTime() - t0) / 1_000_000} ms (${p.xgid})"
                )
            }
        }
        // The single valuation is merged as a candidate of player 0.
        a = if (valued != null) a.withCandidate(p.board, 0, valued)
        else {
            // Both callers in this file reach deepenIn only with dice set, so the !! holds for
            // them.
            val r = c.analyzeChecker(p.board, p.ctx(), p.dice!!, m, plies)
            // playedIndex selects the candidate for m. If it is out of range, the analysis so far
            // is kept unchanged.
            r.candidates.getOrNull(r.playedIndex)?.let { a.withCandidate(p.board, 0, it) } ?: a
        }
    }
    return a
}

/**
 * Returns the analysis unchanged for cube positions or when there is no checker analysis. Plays
 * are deepened at the analysis's own plies, and checker.code only sets up the controller.
 */
internal fun deepenPlays(
    p: StudyPosition, pa: PositionAnalysis, checker: Depth, cube: Depth, moves: List<Move>,
): (SearchEngine) -> PositionAnalysis = { e ->
    val a = pa.checker
    if (a == null || p.dice == null) pa else
    pa.copy(checker = e.deepenIn(
        MatchController(e, DiceSource.secure(), AnalysisSettings(checker.code, cube.code)),
        p, a, moves.filter { !it.isEmpty() }.distinctBy { p.board.applyMove(0, it) },
        plies = a.plies,
    ))
}

/**
 * Compare the given plays: each is valued at 1-ply, then round by round up to
 * [maxPlies] plies; in each round a play that trails the best by no more than
 * [cut] and reached the previous round's depth is valued one ply deeper.
 * Stops at [maxPlies], or early once no play is left.
 */
internal fun comparePlays(
    p: StudyPosition, engine: EngineKind, plays: List<Move>, maxPlies: Int, cut: Float,
): (SearchEngine) -> PositionAnalysis = { e ->
    val ctx = p.ctx()
    val dice = p.dice!!
    val legal = plays.filter { !it.isEmpty() }.distinctBy { p.board.applyMove(0, it) }
    var cands = legal.mapNotNull {
        // Every distinct play is first valued at 1 ply. Plays for which valuePlay returns null are
        // dropped for good.
        e.valuePlay(p.board, ctx, it, Depth(1).code)
    }
    var level = 2
    while (level <= maxPlies && cands.isNotEmpty()) {
        // The best value is recomputed each round from the current values, which may come from
        // different depths.
        val best = cands.maxOf { it.equity }
        // Example with cut 0.05 and best 0.30: a play at 0.27 trails by 0.03 and is deepened,
        // while one at 0.20 trails by 0.10 and stays put. A play left behind once stays below
        // level - 1 and is never deepened again. A null valuation keeps the old value.
        cands = cands.map { c ->
            if (best - c.equity > cut || Depth.of(c.plies).plies < level - 1) c
            else e.valuePlay(p.board, ctx, c.move, Depth(level).code) ?: c
        }
        // With maxPlies 1 the loop never runs. After the loop the candidates are sorted deepest
        // first, then by equity, so a shallower play never ranks above a deeper one even if its
        // equity is higher.
        level += 1
    }
    val sorted = cands.sortedWith(
        compareByDescending<Candidate> { it.plies }.thenByDescending { it.equity }
    )
    val n = MoveGenerator
        .legalMoves(p.board, 0, dice.d1, dice.d2).size
    val a = CheckerAnalysis(
        sorted, -1, sorted.firstOrNull()?.equity ?: 0f, sorted.firstOrNull()?.equity ?: 0f,
        sorted.minOfOrNull { it.equity } ?: 0f, n, Depth(maxPlies).code, engine.label,
    )
    PositionAnalysis(
        a, null, "${e.name.ifBlank { engine.label }} ${Depth(maxPlies).label()}, followed plays only"
    )
}

/** Whether the analysis searched [move] as deep as its top candidate. */
internal fun searchedDeeply(p: StudyPosition, a: CheckerAnalysis, move: Move): Boolean {
    val after = try {
        p.board.applyMove(0, move)
    } catch (_: Throwable) {
        // a move that cannot be applied needs no search; treat it as covered
        return true
    }
    // Candidates are matched by the board they produce, not by their notation.
    val c = a.candidates.firstOrNull {
        p.board.applyMove(0, it.move) == after
    } ?: return false
    // The depth codes must be equal. A move missing from the candidates counts as not searched.
    return c.plies == a.candidates[0].plies
}

/**
 * The moves to keep in an analysis: the move played in the game and the
 * answer given during study, where present.
 */
internal fun keepMoves(sp: SavedPosition): List<Move> {
    // The played move comes first because positionAnalysis puts the first kept move into the main
    // analysis. Either move may be missing. Duplicates stay here and are removed by board in the
    // callers.
    return listOfNotNull(sp.played?.move, sp.answer?.move)
}

/** The double/take or double/pass an answer states; null otherwise. */
fun MyAnswer.cubeAnswer(): CubeAnswer? = when {
    // Only DOUBLE paired with TAKE or PASS maps to a CubeAnswer.
    cube == DecisionKind.DOUBLE && expect == DecisionKind.TAKE -> CubeAnswer.DOUBLE_TAKE
    // DOUBLE with any other expected reply, and every other cube kind, gives null.
    cube == DecisionKind.DOUBLE && expect == DecisionKind.PASS -> CubeAnswer.DOUBLE_PASS
    else -> null
}

/** The cube answers to choose from: for a doubled position, its cube
 * actions (see cubeActions); otherwise no double / double→take /
 * double→pass. */
fun cubeAnswerChoices(p: StudyPosition): List<MyAnswer> =
    if (p.doubled) cubeActions(p).map { MyAnswer(cube = it) }
    else listOf(
        MyAnswer(cube = DecisionKind.NO_DOUBLE),
        MyAnswer(cube = DecisionKind.DOUBLE, expect = DecisionKind.TAKE),
        MyAnswer(cube = DecisionKind.DOUBLE, expect = DecisionKind.PASS),
    )

/**
 * Matches by resulting board and gives null when the move is not among the candidates. Unlike
 * searchedDeeply, it does not catch a failing applyMove.
 */
fun equityOf(p: StudyPosition, a: CheckerAnalysis, move: Move): Float? {
    val after = p.board.applyMove(0, move)
    return a.candidates.firstOrNull { p.board.applyMove(0, it.move) == after }?.equity
}

/**
 * How much an answer gave up versus the best choice, in equity scaled by the
 * position's error factor; null when the analysis does not cover it.
 */
internal fun answerError(
    p: StudyPosition, a: PositionAnalysis?, ans: MyAnswer
): Float? {
    // Without an analysis there is nothing to measure against.
    if (a == null) return null
    return when {
        // Loss is the best equity minus the move's equity, floored at 0. For example, 0.250 -
        // 0.180 gives 0.070 before scaling.
        ans.move != null -> a.checker?.let {
            equityOf(p, it, ans.move)?.let { e -> (it.bestEquity - e).coerceAtLeast(0f) }
        }
        // A double/take or double/pass answer is scored by cubeAnswerError. Any other cube action,
        // or a null from that function, falls back to cubeError for the action alone. Either
        // result is then multiplied by the error factor.
        ans.cube != null -> ans.cubeAnswer()?.let { cubeAnswerError(p, a, it) }
            ?: cubeError(p, a, ans.cube)
        else -> null
    }?.times(factorOf(p))
}

/**
 * The answer as text followed by its raw equity loss (the error without the
 * position's factor) when that is at least 0.0005, e.g. "Double/Take (-0.104)".
 */
internal fun answerWithError(
    p: StudyPosition, a: PositionAnalysis?, ans: MyAnswer,
    unit: ErrorUnit,
): String {
    val labeled = answerText(p, ans)
    val err = answerError(p, a, ans)
    // answerError already includes the error factor, so dividing by factorOf gives back the raw
    // loss. Both the threshold and the shown number work on that raw loss.
    val suffix = when {
        // the loss is shown negated
        err != null && err / factorOf(p) >= 0.0005f ->
            " (" + err(-err / factorOf(p), unit) + ")"
        else -> ""
    }
    return labeled + suffix
}

// ---- cube answers ----

/** The cube actions open in this position: no double / double before a
 * double; take / pass (and beaver where beavers are allowed) after one. */
fun cubeActions(p: StudyPosition): List<DecisionKind> = when {
    // Before a double, only the doubling choice is open.
    !p.doubled -> listOf(DecisionKind.NO_DOUBLE, DecisionKind.DOUBLE)
    // Beaver is offered only when the position allows beavers.
    p.beavers -> listOf(DecisionKind.TAKE, DecisionKind.PASS, DecisionKind.BEAVER)
    else -> listOf(DecisionKind.TAKE, DecisionKind.PASS)
}

/**
 * Kinds without a fixed text fall back to the lowercase enum name, so CHECKER shows as "checker".
 */
fun cubeLabel(k: DecisionKind): String = when (k) {
    DecisionKind.NO_DOUBLE -> "No double"
    DecisionKind.DOUBLE -> "Double"
    DecisionKind.TAKE -> "Take"
    DecisionKind.PASS -> "Pass"
    DecisionKind.BEAVER -> "Beaver"
    else -> k.name.lowercase()
}

/** The equity loss of a cube action: a take error when doubled, a double
 * error otherwise. */
internal fun cubeError(
    p: StudyPosition, a: PositionAnalysis, k: DecisionKind
): Float? {
    // Without a cube evaluation there is no error to report.
    val c = a.cube ?: return null
    // In a doubled position k is judged as a reply. Otherwise only whether k is DOUBLE matters, so
    // every other kind counts as not doubling.
    return if (p.doubled) DecisionMath.takeError(c, k, p.beavers)
    else DecisionMath.doubleError(c, k == DecisionKind.DOUBLE, p.beavers)
}

/**
 * The error of a cube answer: the error of its double decision plus what its
 * reply gives up against the best reply (a beaver counting as a take).
 */
internal fun cubeAnswerError(
    p: StudyPosition, a: PositionAnalysis, c: CubeAnswer
): Float? {
    val cube = a.cube ?: return null
    // The reply equities are compared so that a higher value is the better reply.
    val (take, pass, beaver) = DecisionMath.responseEquities(cube, p.beavers)
    val takeBest = max(take, beaver ?: take)
    // Example: take 0.6, pass 0.5, beaver 0.7 gives takeBest 0.7. A take answer then adds 0, and a
    // pass answer adds 0.7 - 0.5 = 0.2.
    val response = (max(takeBest, pass) - (if (c.take) takeBest else pass)).coerceAtLeast(0f)
    return DecisionMath.doubleError(cube, c.double, p.beavers) + response
}

/**
 * The cube answer with the smallest error among those on the given side of
 * the double (doubling or not).
 */
fun withBestResponse(p: StudyPosition, a: PositionAnalysis, double: Boolean): CubeAnswer {
    // Answers without an evaluation score Float.MAX_VALUE and so rank last.
    return CubeAnswer.entries.filter { it.double == double }.minBy {
        cubeAnswerError(p, a, it) ?: Float.MAX_VALUE
    }
}

/**
 * Whether doubling costs no more than not doubling; null without a cube
 * evaluation.
 */
fun doubleWasRight(p: StudyPosition, a: PositionAnalysis): Boolean? {
    // On a tie, doubling counts as right.
    val e = a.cube ?: return null
    return DecisionMath.doubleError(e, true, p.beavers) <=
        DecisionMath.doubleError(e, false, p.beavers)
}

/**
 * The position turned for the player on roll as doubler, as an undoubled
 * cube decision.
 */
fun turnedToDoubler(p: StudyPosition): StudyPosition =
    StudyPosition(StudyPosition.turned(p.setup, p.setup.onRoll), false, p.beavers)

/**
 * The cube answer with the smallest error; null without a cube evaluation.
 */
fun bestCubeAnswer(p: StudyPosition, a: PositionAnalysis): CubeAnswer? {
    // Unlike withBestResponse, this ranks the answers of both sides together.
    a.cube ?: return null
    return CubeAnswer.entries.minByOrNull { cubeAnswerError(p, a, it) ?: Float.MAX_VALUE }
}

/**
 * Ranks only the actions open in the position. Without a cube evaluation every action scores
 * Float.MAX_VALUE, so the first listed action is returned rather than null.
 */
fun bestCube(p: StudyPosition, a: PositionAnalysis): DecisionKind? =
    cubeActions(p).minByOrNull { cubeError(p, a, it) ?: Float.MAX_VALUE }

/** The user's answer as text — a move, or the cube action. */
fun answerText(p: StudyPosition, a: MyAnswer): String = when {
    // Moves are written for player 0. A cube answer uses its double/take or double/pass label when
    // it has one, and the single action's label otherwise.
    a.move != null -> MoveNotation.format(p.board, 0, a.move)
    a.cube != null -> a.cubeAnswer()?.label ?: cubeLabel(a.cube)
    else -> ""
}

/** Error factor of the quiz's stakes. */
internal fun factorOf(p: StudyPosition): Float = XgRules.errorFactor(p.setup.matchLength)

/**
 * Returns the match heading, the score list (null when there is no match), and a tail carrying the
 * Crawford, cube and task notes.
 */
internal fun contextParts(p: StudyPosition): Triple<String?, List<Int>?, String> {
    val s = p.setup
    // A cube at value 1 adds no text, whoever owns it.
    val cube = when {
        s.cube.value == 1 -> ""
        s.cube.owner == 0 -> " · you own the cube at ${s.cube.value}"
        else -> " · the opponent owns the cube at ${s.cube.value}"
    }
    // Dice take precedence: a position with dice is always shown as a checker play, even if it is
    // also marked doubled.
    val doing = when {
        p.dice != null -> " · to play ${p.dice}"
        p.doubled -> " · you are doubled"
        else -> " · cube decision"
    }
    // Example: a 7-point Crawford game, cube 2 owned by player 0, with dice gives ("7-point match,
    // ", score, ", Crawford · you own the cube at 2 · to play …").
    return if (s.matchLength == 0) Triple("Unlimited game", null, cube + doing)
    else Triple("${s.matchLength}-point match, ", s.score.toList(),
        (if (s.crawford) ", Crawford" else "") + cube + doing)
}

/** The user's answer as text — move, or cube-action label. */
internal fun decisionText(p: StudyPosition, move: Move?, kind: DecisionKind?): String =
    when {
        // When a move is given, kind is ignored.
        move != null -> describeAction(DecisionKind.CHECKER, p.board, 0, move)
        kind != null -> cubeLabel(kind)
        else -> ""
    }

/**
 * Whether a position's cached values sit below the user's standard for their
 * game type.
 */
internal fun belowStandard(p: StudyPosition, a: PositionAnalysis, s: Settings): Boolean {
    // True means the cached values fall short of the standard. False covers both a passing record
    // and a record that cannot be judged.
    val match = p.ctx().matchLength > 0
    val checker = p.dice != null
    val engine: String?
    val plies: Int?
    val imported: Boolean
    // The checker or cube record is chosen by whether the position has dice. If that record is
    // missing, the result is false.
    if (checker) {
        val c = a.checker ?: return false
        engine = c.engine; plies = c.plies; imported = c.imported
    } else {
        val c = a.cube ?: return false
        engine = c.engine; plies = c.plies; imported = c.imported
    }
    // Imported values are judged only by quizKeepForeign, and their depth is never checked.
    if (imported) return !s.quizKeepForeign
    // A record with no engine name goes on to the depth check.
    if (engine != null && engine != s.analysisEngine.label) return false  // other setup
    val required = if (checker) s.quizCheckerDepth(match) else s.quizCubeDepth(match)
    // PureTD in match play keeps the full setting; otherwise its plain depth
    val standard = if (match && s.analysisEngine == EngineKind.PURETD) required else required.plain
    // A record without plies falls through to the final true.
    if (plies != null) {
        val have = Depth.of(plies)
        // Reaching the standard's depth passes at once.
        if (have.atLeast(standard)) return false
        // a complete plain search at the required plies passes when the
        // decision is clear-cut
        if (standard.search != null && have.search == null &&
            have.plies >= standard.plies && !have.incomplete
        ) {
            // The exception applies only when the standard asks for a search, the record is a
            // complete plain search, and its plies reach the standard's plies.
            val c = a.checker
            val e = a.cube
            // a clear best move
            if (checker && c != null && s.gamesOnErrorsOnly && c.candidates.size >= 2 &&
                c.candidates[0].equity - c.candidates[1].equity > s.gamesGap) return false
            // a clear cube action
            if (!checker && e != null && abs(e.noDouble - e.doubleTake) > 0.1f) return false
        }
        // Example of a clear cube action: noDouble 0.45 and doubleTake 0.30 differ by 0.15, which
        // is above 0.1 and passes. A depth shortfall with no clear decision is below standard.
        return true
    }
    return true
}

/**
 * The library-average error on the settings' average basis.
 */
suspend fun libraryAverageError(app: PlyGroundApp): Float? {
    // Reads a single settings snapshot, so a change during the scan does not affect this result.
    val basis = app.settings.settings.first().averageBasis
    // The errors already include each position's factor. Positions for which basis.of gives null
    // are dropped before averaging.
    return NewErrors.average(app.positions.positions(null).mapNotNull { sp ->
        basis.of(
            sp.played?.let { answerError(sp.position, sp.analysis, it) },
            sp.lastAnswer?.let { answerError(sp.position, sp.analysis, it) },
        )
    })
}

/** Library keys into the "already saved" mark. */
suspend fun libraryKeys(app: PlyGroundApp): Set<Pair<String, Boolean>> =
    app.positions.positions(null).map { it.position.xgid to it.position.doubled }.toSet()

/**
 * What My positions holds from a match's errors: what went in, or what went
 * in so far while a Top X match is still in progress. Null on Manual filing.
 */
suspend fun filedText(
    app: PlyGroundApp, matchId: Long, matchOver: Boolean,
): String? {
    val s = app.settings.settings.first()
    // Manual filing returns before the library or the repository is read.
    if (s.errorsMode == ErrorsMode.MANUAL) return null
    val saved = libraryKeys(app)
    val errors = app.repository.errorPositions(matchId, Severity.ERROR)
    // Counts this match's error positions whose xgid and doubled flag are both in the library, so
    // the same xgid as a cube and a non-cube position counts separately.
    val n = errors.count { (it.xgid to it.doubled) in saved }
    // Example: n = 1 gives "1 error", and n = 0 gives "0 errors".
    val s2 = if (n == 1) "1 error" else "$n errors"
    // Only Top X while the match is still going gets the "so far" text. Every other case reports
    // the final count.
    return if (s.errorsMode == ErrorsMode.TOP_X && !matchOver)
        "My positions: $s2 so far; at the end of the match its ${s.topX} biggest errors go in (Top X per match)."
    else "My positions: $s2 of this match went in (${s.errorsMode.label})."
}


/**
 * Search [move] at the analysis's depth and put its result into [a], unless
 * it was already searched as deeply as the top candidate.
 */
internal suspend fun deepenMove(
    app: PlyGroundApp, engine: EngineKind?, board: Board, player: Int, ctx: CubeContext,
    dice: Dice, a: CheckerAnalysis, move: Move, cubeCode: Int,
): CheckerAnalysis {
    // The move is matched to a candidate by the board it produces for the given player.
    val after = board.applyMove(player, move)
    val c = a.candidates.firstOrNull { board.applyMove(player, it.move) == after }
    // already searched as deeply as the top candidate: nothing to gain from a re-run
    if (c != null && c.plies == a.candidates.firstOrNull()?.plies) return a
    // Milliseconds, taken before the engine run so that the log shows the whole wait.
    val t0 = System.nanoTime() / 1_000_000
    // Inside the block, it is the SearchEngine that runs the search.
    val searched = app.engine.run(engine, Waiting.ANALYSIS) {
        // The controller is set to the analysis's own plies and the given cube code. There is no
        // single-play valuation here; the position is always re-analysed for this one move.
        val r = MatchController(it, DiceSource.secure(), AnalysisSettings(a.plies, cubeCode))
            .analyzeChecker(board, ctx, dice, move, a.plies)
        // Same merge as deepenIn: the played candidate is added, or the analysis is kept if
        // playedIndex is out of range.
        r.candidates.getOrNull(r.playedIndex)?.let { a.withCandidate(board, player, it) } ?: a
    }
    // The XGID is built only for the log message, from the board, the player, the dice and the
    // cube context.
    AppLog.i(
        "Deepen play ${MoveNotation.format(board, player, move)} at ${Depth.of(a.plies).label()} " +
        "in ${System.nanoTime() / 1_000_000 - t0} ms " +
        "(${PositionIds.toXgid(PositionSetup(board, player, dice, ctx.cube,
            ctx.matchLength, ctx.score, ctx.crawford, false, false, "XGID"))})")
    return searched
}
