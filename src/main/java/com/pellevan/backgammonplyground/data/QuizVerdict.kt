/*
 * The three grades a quiz answer can receive, from right through neutral to wrong.
 */
package com.pellevan.backgammonplyground.data

enum class QuizVerdict {
    RIGHT,
    NEUTRAL,
    WRONG,
}
