/*
 * Pairs a Ref with a Long; two deletions are equal when both fields match.
 */
package com.pellevan.backgammonplyground.data.sync

data class Deletion(val ref: Ref, val at: Long)
