/*
 * BIGGEST ranks by scaled error, FIRST and LAST walk the pool forwards or backwards, and RANDOM
 * shuffles.
 */
package com.pellevan.backgammonplyground.core

/** Which qualifying positions to keep when more match than the limit. */
enum class GameQuizPriority(val label: String) {
    BIGGEST("Biggest errors"),
    FIRST("First in the match"),
    LAST("Last in the match"),
    RANDOM("Random");
}
