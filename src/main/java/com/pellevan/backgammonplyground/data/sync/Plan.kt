/*
 * Groups fetch, delete and link lists, each empty by default.
 */
package com.pellevan.backgammonplyground.data.sync

data class Plan(
    val fetch: List<Ref> = emptyList(),
    val delete: List<Deletion> = emptyList(),
    val link: List<Pair<Ref, Long>> = emptyList(),
)
