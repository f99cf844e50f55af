/*
 * Two-valued enum separating waiting on analysis from waiting on play.
 */
package com.pellevan.backgammonplyground.engine

enum class Waiting { ANALYSIS, PLAY }
