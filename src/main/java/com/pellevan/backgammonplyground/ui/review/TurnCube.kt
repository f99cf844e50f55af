package com.pellevan.backgammonplyground.ui.review

import com.pellevan.backgammonplyground.core.CubeEval
import com.pellevan.backgammonplyground.core.DecisionRecord

/** The decision record and cube evaluation of a turn, with its availability
 * and busy flags. */
data class TurnCube(
    val record: DecisionRecord?,
    val eval: CubeEval?,
    val available: Boolean,
    val busy: Boolean = false
)
