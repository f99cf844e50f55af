package com.pellevan.backgammonplyground.data

/**
 * A deleted position together with the ids of the folders it belonged to.
 */
data class DeletedPosition(
    val entity: PositionEntity,
    val folders: List<Long>,
)
