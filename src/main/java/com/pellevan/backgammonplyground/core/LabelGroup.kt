/*
 * Lists the label groups in declaration order, each with a display title; allOf defaults to false
 * and is set only for MISSED, STAGE, STAKES, THEMES and MINE.
 */
package com.pellevan.backgammonplyground.core

/** The label groups, each with its [title] and [allOf] flag. */
enum class LabelGroup(val title: String, val allOf: Boolean = false) {
    ID("ID#"),
    DECISION("Decision"),
    CUBE_SIDE("Cube side"),
    POSITION("Position"),
    GAME("Game"),
    SIZE("Size"),
    MISSED("Missed", allOf = true),
    STAGE("Stage", allOf = true),
    STAKES("Stakes", allOf = true),
    LUCK("Luck"),
    WHOSE("Whose"),
    MARKED("Marked"),
    THEMES("Themes (rule of thumb)", allOf = true),
    TREND("Quiz trend"),
    MINE("My labels", allOf = true);
}
