/*
 * Runs one search on the PURETD engine under the analysis wait state and returns its raw result.
 * The result is typed Any? because it is either a move ranking or a cube decision, depending on
 * whether dice were given.
 */
package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.CubeContext
import com.pellevan.backgammonplyground.core.Dice
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.PositionSetup
import com.pellevan.backgammonplyground.engine.Waiting

/** One timed engine run: ranks checker moves when [dice] != null, else takes a cube decision. */
internal suspend fun runTimedSearch(
    app: PlyGroundApp,
    dice: Dice?,
    setup: PositionSetup,
    ctx: CubeContext,
    code: Int,
): Any? =
    app.engine.run(EngineKind.PURETD, Waiting.ANALYSIS) { e ->
        if (dice != null) {
            e.rankMoves(setup.board, ctx, dice.d1, dice.d2, code, null)
        } else {
            e.cubeDecision(setup.board, ctx, code)
        }
    }
