/*
 * Runs one decision for side 0 per call during auto-finish. It waits, checks that the captured
 * match is still current, then branches on phase and turn to a resignation answer, a cube answer,
 * a roll, a double or a move. Each branch gets its result from the controller inside engine,
 * computed from the snapshot m, and passes it to applyHuman with m.
 */
package com.pellevan.backgammonplyground.ui.game

import com.pellevan.backgammonplyground.core.CpuLevel
import com.pellevan.backgammonplyground.core.GameState
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.MoveGenerator
import com.pellevan.backgammonplyground.core.Phase

import kotlin.random.Random

import kotlinx.coroutines.delay

/**
 * One step of a running auto-finish. After a pause (the auto-finish speed's
 * [pauseMillis] when [auto], otherwise a fixed 300 ms) it makes the pending
 * decision for the human side, unless the mode or the match changed meanwhile.
 */
internal suspend fun GameViewModel.autoStep(
    auto: Boolean,
    mode: AutoMode,
    m: MatchState,
    g: GameState,
) {
    delay(
        if (auto) {
            settings.autoFinishSpeed.pauseMillis
        } else {
            300L
        },
    )
    // The mode or the match changed during the pause: this step is stale.
    if (autoMode != mode || _state.value.match != m) return

    // A pending resignation offer on turn 1 is accepted.
    if (g.resignOffer != null && g.turn == 1) {
        // The return makes accepting the offer the step's only action, ahead of any cube or move
        // decision in the same phase.
        answerResign(true)
        return
    }

    when {
        // A double offered to side 0: evaluate the cube, then answer take or drop.
        g.phase == Phase.DOUBLED && g.responder == 0 -> {
            val eval = engine { if (auto) controller.autoCube(m) else controller.analyzeCube(m) }
            // Whether to take comes from shouldTake alone. The separate doubleTake < 0f test is
            // passed on as its own flag.
            val res = engine { controller.humanRespond(m, eval.shouldTake, false, auto, eval.doubleTake < 0f) }
            // The message is built from the first element of the result pair. The beaver branch
            // passes null instead.
            applyHuman(res, cpuCubeMessage(res.first), m)
        }

        // A beaver against side 0: take or drop the raised stakes.
        g.phase == Phase.BEAVERED && g.turn == 0 -> {
            val eval = engine { if (auto) controller.autoCube(m) else controller.analyzeCube(m) }
            // The beaver is taken when doubleTake is above zero. Unlike the double branch,
            // shouldTake is not consulted here.
            val res = engine { controller.humanAnswerBeaver(m, eval.doubleTake > 0f, false, auto) }
            applyHuman(res, null, m)
        }

        // The roll is held: enter the dice, then roll.
        g.phase == Phase.PRE_ROLL && g.turn == 0 && rollHeld(m) -> {
            // If dice entry fails, the whole auto-finish stops rather than rolling without entered
            // dice.
            if (!enterDice(false, 0)) {
                stopAutoFinish()
                return
            }
            val rolled = engine { controller.rollForHuman(m) }
            // rollForHuman yields a single value, so it is paired with null to fit the pair that
            // applyHuman takes.
            applyHuman(rolled to null, null, m)
        }

        // Roll, or double first when the cube evaluation says so.
        g.phase == Phase.PRE_ROLL && g.turn == 0 -> {
            // Because && short-circuits, the cube is evaluated only when rules and score let side
            // 0 double. If mayDouble is false, no engine call is made and the step goes straight
            // to rolling.
            val doubleFirst =
                g.mayDouble(m.rules, m.score) &&
                    engine { if (auto) controller.autoCube(m) else controller.analyzeCube(m) }
                        .let { it.cubeAvailable && it.shouldDouble }
            if (doubleFirst) {
                // No dice are entered on this path, because the double comes before the roll.
                doDouble(m, false, auto)
            } else {
                if (!enterDice(false, 0)) {
                    stopAutoFinish()
                    return
                }
                val res = engine { controller.humanRoll(m, false, auto) }
                applyHuman(res, null, m)
            }
        }

        // Side 0 moves. In auto mode the controller picks the move and it is
        // animated before being applied; otherwise the move is either a random
        // legal play or the analysis engine's EXPERT pick.
        g.phase == Phase.MOVING && g.turn == 0 -> {
            // The MOVING phase for side 0 is taken to always carry dice, so the !! throws
            // otherwise.
            val dice = g.dice!!
            val r = Random.Default
            val move =
                when {
                    auto -> {
                        engine { controller.autoMove(m) }
                    }

                    // ~25% a random legal play: the occasional slip.
                    r.nextFloat() < 0.25f -> {
                        MoveGenerator.legalMoves(g.board, 0, dice.d1, dice.d2).random(r)
                    }

                    // Otherwise the analysis engine's EXPERT pick.
                    else -> {
                        engine {
                            app.engine.analysis
                                .chooseMove(g.board, m.ctx(), dice.d1, dice.d2, CpuLevel.EXPERT)
                        }
                    }
                }
            // The animation runs only in auto mode, and it starts from g.board before humanMove
            // applies the result.
            if (auto) animateHumanMove(g.board, move)
            val res = engine { controller.humanMove(m, move, false, auto) }
            applyHuman(res, null, m)
        }

        else -> {} // Not a decision point for side 0.
    }
}
