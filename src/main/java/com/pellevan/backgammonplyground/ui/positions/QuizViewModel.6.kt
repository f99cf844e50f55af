/*
 * Holds the state of a quiz over saved positions and grades each answer the player gives. An
 * answer starts a coroutine that first gets an analysis: a pending refresh, then the saved one,
 * then a fresh engine run. The answer is then judged against that analysis and the result
 * recorded. When the quiz keeps results, the card's verdict, trend and labels are stored, and it
 * may be learned or removed. Answer counters and the shown result are published through one state
 * flow, and the judging flag tracks the running job.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.Labels
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.data.QuizVerdict
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.engine.EngineLabel
import com.pellevan.backgammonplyground.ui.sets.SetQuizSpec
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class QuizViewModel : ViewModel() {
    private val game: GameQuizSpec?
    private val set: SetQuizSpec?
    private val detached: Boolean
    private val keep: Boolean
    private val _state: MutableStateFlow<QuizState>
    private val gone: MutableSet<Long>
    private val latest: MutableMap<Long, SavedPosition>
    /**
     * Pending analyses per card id; answer awaits the one for its card before falling back to the
     * saved analysis.
     */
    private val refreshed: MutableMap<Long, Deferred<PositionAnalysis>>
    /**
     * True from the start of an answer until its job completes, including when it is cancelled or
     * fails.
     */
    private val judging: MutableStateFlow<Boolean>
    private var work: Job? = null

    private fun answer(move: Move?, cube: DecisionKind?, cubeAnswer: CubeAnswer?, partial: Boolean, claim: Boolean?) {
        // Without a current card, nothing is marked as analyzing and no job starts.
        val sp = _state.value.current ?: return
        val p = sp.position
        val s = _state.value.settings
        _state.update { it.copy(analyzing = true, stalled = false) }
        judging.value = true
        work = viewModelScope.launch {
            // Clearing the flag on completion rather than at the end of the block also covers
            // cancellation and thrown errors.
            currentCoroutineContext()[Job]?.invokeOnCompletion { judging.value = false }
            val t0 = System.nanoTime() / 1_000_000
            val dog = watchdog("answer to position ${sp.id} (${p.xgid})")
            AppLog.i(
                "Quiz: answer to position ${sp.id}" +
                    if (sp.analysis == null) ", analyzing it first" else ", saved analysis ${sp.analysis?.label}"
            )
            try {
                refreshAnalysis(sp, s)
                val fresh = refreshed[sp.id]?.await()?.also { keepAnalysis(sp.id, it) }
                // The engine runs only when neither a refreshed nor a saved analysis exists, and
                // its result is kept just like a refreshed one.
                val a = fresh ?: sp.analysis ?: withContext(
                    EngineLabel("Quiz: analyzing card ${sp.id} for your answer", urgent = true)
                ) {
                    getApp().engine.analyze(p, s, sp.id)
                }.also { keepAnalysis(sp.id, it) }
                AppLog.i("Quiz: position ${sp.id} analyzed in ${System.nanoTime() / 1_000_000 - t0} ms")
                // The error is divided by this factor before it is recorded or totalled; a factor
                // of 2 turns an error of 0.12 into 0.06.
                val factor = factorOf(p)
                // Stays null without a cube answer; for a partial one, withBestResponse fills in
                // the rest from its double choice.
                val asked = cubeAnswer?.let { if (partial) withBestResponse(p, a, it.double) else it }
                val judged = judge(sp, a, move, cube, asked, s, null)
                val given = MyAnswer(move, cube)
                val asJudged = judged.withAsked(p, a, s, if (partial) cubeAnswer else null, claim)
                // A trend compares the cost of the previous answer (or, failing that, the played
                // move) with this answer's error. It exists only when results are kept.
                val trend = if (keep) {
                    Labels.trend(
                        (sp.lastAnswer ?: sp.played)?.let { answerCost(p, a, it, s) },
                        if (move != null) judged.error else answerError(p, a, given),
                        asJudged.right,
                    )
                } else null
                val result = asJudged.copy(trend = trend)
                // Only a kept quiz persists the result; otherwise entity and counted stay null.
                val entity = if (keep) getApp().positions.setResult(sp.id, result.verdict, given, trend) else null
                // Old trend labels give way to the new one.
                val counted = entity?.let {
                    sp.copy(
                        entity = it,
                        analysis = a,
                        labels = sp.labels.filterNotTo(HashSet()) { k -> Labels.isTrend(k) } + listOfNotNull(trend?.name),
                        lastAnswer = given,
                    )
                }
                counted?.let { latest[sp.id] = it }
                // Stats are recorded for kept cards, and also for unkept cards in a game quiz that
                // is not a friend's; any other quiz records nothing here.
                if (counted != null) {
                    getApp().positions.recordAnswer(
                        sp.id, result.verdict, result.error / factor, p.dice == null, p.setup.matchLength > 0,
                        answer = given,
                    )
                } else if (game != null && !game.friend) {
                    getApp().positions.recordAnswer(
                        sp.id, result.verdict, result.error / factor, p.dice == null, p.setup.matchLength > 0,
                        answer = given,
                    )
                }
                if (set != null && !set.friend) {
                    getApp().sets.setLast(sp.id, result.verdict, given)
                }
                // Replaces the entry stored just above with a copy built from the original card,
                // so latest gets an entry even when results are not kept.
                latest[sp.id] = sp.copy(
                    entity = sp.entity.copy(
                        lastRight = result.verdict == QuizVerdict.RIGHT,
                        lastNeutral = result.verdict == QuizVerdict.NEUTRAL,
                    ),
                    analysis = a,
                    lastAnswer = given,
                )
                // Detached quizzes skip the lookup, so cards there never count as favourites.
                val favourite = !detached && getApp().positions.isFavourite(sp.id)
                // A card answered well often enough leaves the quiz, unless it is a favourite.
                val remove = counted != null && !result.neutral && s.quizAutoDelete &&
                    counted.quizBalance >= s.quizDeleteAt && !favourite
                // With quizDeleteAt at 3, a kept card whose balance reaches 3 after a non-neutral
                // answer leaves the quiz.
                if (remove) {
                    if (s.quizLearned) {
                        getApp().positions.learn(sp.id, s.learnedKeep)
                    } else {
                        getApp().positions.remove(sp.id)
                    }
                    // Recorded whether the card was learned or deleted.
                    gone += sp.id
                }
                val played = sp.played?.let { answerWithError(p, a, it, s.errorUnit) }
                _state.update { st ->
                    val shown = result.copy(
                        playedText = played,
                        countText = counted?.let { quizCountText(it) },
                        deleted = remove,
                        favourite = favourite,
                    )
                    st.copy(
                        queue = if (counted != null && st.queue.firstOrNull()?.id == sp.id) {
                            listOf(counted) + st.queue.drop(1)
                        } else st.queue,
                        board = p.board,
                        analyzing = false,
                        result = shown,
                        answered = st.answered + 1,
                        right = st.right + if (result.right) 1 else 0,
                        neutral = st.neutral + if (result.neutral) 1 else 0,
                        totalError = st.totalError + result.error / factor,
                        deleted = st.deleted + if (remove) 1 else 0,
                        learned = st.learned + if (remove) 1 else 0,
                    )
                }
            } catch (e: Exception) {
                // Rethrowing lets the coroutine finish as cancelled instead of showing an error.
                if (e is CancellationException) throw e
                AppLog.error("Quiz analysis failed", e)
                _state.update { it.copy(analyzing = false, error = "Analysis failed: ${e.message}") }
            } finally {
                // Runs on success, failure and cancellation, so the watchdog never outlives the
                // job and the stalled flag is always reset.
                dog.cancel()
                _state.update { it.copy(stalled = false) }
            }
        }
    }
}
