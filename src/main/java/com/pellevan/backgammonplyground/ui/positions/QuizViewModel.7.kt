/*
 * Judges quiz answers on saved backgammon positions against engine analysis and turns each one
 * into a QuizResult. Cube answers are scored by their cube error, and checker plays by their
 * equity loss against the top candidate. Both are scaled by the position's factor, and a saved
 * answer of the player's overrides the threshold verdict from the settings. When the analysis does
 * not list a played move, the engine evaluates it. withAsked then adjusts a finished result, and
 * stopWaiting ends an engine wait through the shared work job and state.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.CheckerAnalysis
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.data.QuizMyCube
import com.pellevan.backgammonplyground.data.QuizVerdict
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.engine.Waiting
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class QuizViewModel(private val app: PlyGroundApp) : ViewModel() {
  private val _state = MutableStateFlow(QuizState())
  /**
   * Holds the job for the current engine wait, which stopWaiting cancels and clears.
   */
  private var work: Job? = null

  /** Watches a wait on the engine for [what]. */
  private fun watchdog(what: String): Job =
    viewModelScope.launch { AppLog.i("Quiz: waiting for $what") }

  fun stopWaiting() {
    AppLog.i("Quiz: stopped by the user after waiting")
    // Both the engine's search and the job waiting on it are halted.
    app.engine.stopSearch()
    work?.cancel()
    work = null
    // All three wait flags are cleared together so the screen returns to idle with a "Stopped."
    // status.
    _state.update {
      it.copy(
        busy = false,
        waiting = false,
        waitedLong = false,
        status = "Stopped.",
      )
    }
  }

  /** Judges one answer against the engine. */
  private suspend fun judge(
    sp: SavedPosition,
    a: PositionAnalysis,
    move: Move?,
    cube: DecisionKind?,
    cubeAnswer: CubeAnswer?,
    s: Settings,
    engine: EngineKind?,
  ): QuizResult {
    val p = sp.position
    // Errors are multiplied by this factor, so a 0.05 error with a factor of 2 scores 0.10.
    val factor = p.factorOf()
    // The library average is fetched only when the verdict settings use it.
    val average = if (s.quizNeedsAverage) app.libraryAverageError() else null
    // A null move marks a cube answer, so cube must be set whenever cubeAnswer is null or the !!
    // throws.
    if (move == null) {
      val error =
        (if (cubeAnswer != null) p.cubeAnswerError(a, cubeAnswer)
        else p.cubeError(a, cube!!)) ?: 0f
      // A missing error counts as no loss.
      val scaledError = error * factor
      val mine = sp.answer?.cube
      /** A saved answer compares whole when both it and the given answer carry a cube answer,
    and only on the decision otherwise. */
      val mineLogical = sp.answer?.let { cubeAnswer(it) }
      val verdict =
        when {
          // If the saved answer yields no logical cube answer, this case is skipped and the next
          // one compares only the decision kind.
          mine != null && mineLogical != null && cubeAnswer != null ->
            if (mineLogical == cubeAnswer) QuizVerdict.RIGHT else QuizVerdict.WRONG
          mine != null -> if (mine == cube) QuizVerdict.RIGHT else QuizVerdict.WRONG
          else -> s.quizVerdict(scaledError, average)
        }
      // The best full cube answer is looked up only when a full answer was given, and otherwise
      // the best decision kind is used.
      val bestCubeAnswer = if (cubeAnswer != null) bestCubeAnswer(p, a) else null
      return QuizResult(
        right = verdict == QuizVerdict.RIGHT,
        neutral = verdict == QuizVerdict.NEUTRAL,
        equityLoss = scaledError,
        severity = XgRules.severity(scaledError),
        choseKind = cube,
        choseCube = cubeAnswer,
        bestCube = bestCubeAnswer?.kind ?: bestCube(p, a),
        bestCubeAnswer = bestCubeAnswer,
        answerName = sp.answer?.let { answerText(p, it) },
        cubeValue = factor,
        analysis = a,
      )
    }
    // The checker branch requires a checker analysis, and the !! throws when there is none.
    val c = a.checker!!
    /** The engine's best play is the top candidate. */
    val best = c.candidates.firstOrNull()
    val played = playedEquity(p, c, move, s, engine)
    /** Loss against the best play, scaled by the position's factor and never negative. */
    val equityLoss =
      played?.let { ((c.bestEquity - it) * factor).coerceAtLeast(0f) } ?: 0f
    val mine = sp.answer?.move
    val verdict =
      when {
        // Applying both moves to the board counts two moves that reach the same position as the
        // same answer.
        mine != null ->
          if (p.board.applyMove(0, mine) == p.board.applyMove(0, move)) QuizVerdict.RIGHT
          else QuizVerdict.WRONG
        else -> s.quizVerdict(equityLoss, average)
      }
    return QuizResult(
      right = verdict == QuizVerdict.RIGHT,
      neutral = verdict == QuizVerdict.NEUTRAL,
      equityLoss = equityLoss,
      severity = XgRules.severity(equityLoss),
      chose = move,
      best = best?.move,
      bestEquity = best?.equity,
      cubeValue = factor,
      answerName = sp.answer?.let { answerText(p, it) },
      playedEquity = played,
      analysis = a,
    )
  }

  /** The equity of a played move, taken from the analysis when it lists the move, else
   *  evaluated by the engine. */
  private suspend fun playedEquity(
    p: StudyPosition,
    c: CheckerAnalysis,
    move: Move,
    s: Settings,
    engine: EngineKind?,
  ): Float? =
    equityOf(p, c, move)
      ?: if (c.candidates.isEmpty()) null
      else
        app.engine.run(engine, Waiting.ANALYSIS) {
          val top = c.candidates.map { it.move }
          // The played move is added only when it is absent, so getValue below always finds it.
          val all = if (move in top) top else top + move
          // A match length above 0 makes the evaluation use match play.
          evalEquities(p, all, p.matchLength > 0, s.engineDie).getValue(move)
        }

  /** The cost of the player's saved answer, or null when it cannot be analyzed. */
  private suspend fun answerCost(
    p: StudyPosition,
    a: PositionAnalysis,
    ans: MyAnswer,
    s: Settings,
  ): Float? {
    // An error that the analysis already gives for the saved answer is returned directly.
    answerError(p, a, ans)?.let {
      return it
    }
    val move = ans.move ?: return null
    val c = a.checker ?: return null
    /** A checker answer on a position without dice cannot be evaluated. */
    if (p.dice == null) return null
    return runCatching { playedEquity(p, c, move, s, null) }
      .onFailure {
        // Cancellation is rethrown so that a stopped wait is not logged as a failed analysis.
        if (it is CancellationException) throw it
        AppLog.error("Quiz: the last answer could not be analyzed", it)
      }
      .getOrNull()
      ?.let { (c.bestEquity - it) * p.factorOf() }?.coerceAtLeast(0f)
  }

  /** Folds the partial cube answer and the double claim into a result. */
  private fun QuizResult.withAsked(
    p: StudyPosition,
    a: PositionAnalysis,
    s: Settings,
    partialOf: CubeAnswer?,
    claim: Boolean?,
  ): QuizResult {
    var r = this
    if (partialOf != null) {
      val best = bestCubeAnswer(p, a)
      // A double is always labelled "Double", and a non-double shows its own label only under the
      // THREE setting.
      val three = s.quizMyCube == QuizMyCube.THREE
      r =
        r.copy(
          choseName =
            if (partialOf.double) "Double" else if (three) partialOf.label else "No double",
          bestCubeName =
            best?.let { if (it.double) "Double" else if (three) it.label else "No double" },
        )
    }
    if (claim != null) {
      val doubles = doubleWasRight(p, a)
      /** Without an engine verdict on the double, the claim counts as right. */
      val wasRight = doubles == null || doubles == claim
      r =
        r.copy(
          right = r.right && wasRight,
          neutral = r.neutral && wasRight,
          doubleClaim = claim,
          doubledAtDP = doubles,
        )
    }
    return r
  }
}
