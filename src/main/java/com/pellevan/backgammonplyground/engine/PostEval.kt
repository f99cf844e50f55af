package com.pellevan.backgammonplyground.engine

/** Evaluation after a move: equity and outcome probabilities. */
class PostEval(val equity: Float, val probs: List<Float>)
