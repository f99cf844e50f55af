/*
 * Lists the five kinds of open work a WorkItem can carry.
 */
package com.pellevan.backgammonplyground.engine

enum class WorkKind { MATCH, SET, QUIZ, DEEP_DIVE, REANALYSIS }
