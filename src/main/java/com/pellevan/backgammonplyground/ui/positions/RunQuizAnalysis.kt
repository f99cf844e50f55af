package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.Reanalysis
import com.pellevan.backgammonplyground.data.MatchEntity

/**
 * Re-scores the decision [pos0] with [kind] at the match length and Jacoby setting of [m].
 */
internal suspend fun runQuizAnalysis(
    app: PlyGroundApp,
    kind: EngineKind,
    r: Reanalysis,
    pos0: DecisionRecord,
    m: MatchEntity,
): DecisionRecord = app.engine.run(kind) { r.decision(pos0, m.length, m.jacoby) }
