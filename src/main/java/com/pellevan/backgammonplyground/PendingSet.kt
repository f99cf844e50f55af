/*
 * Immutable value holding a text plus optional name, bottomName, topName and played strings.
 */
package com.pellevan.backgammonplyground

data class PendingSet(
    val text: String,
    val name: String? = null,
    val bottomName: String? = null,
    val topName: String? = null,
    val played: List<String>? = null,
)
