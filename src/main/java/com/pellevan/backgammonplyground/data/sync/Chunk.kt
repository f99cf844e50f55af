package com.pellevan.backgammonplyground.data.sync

import kotlinx.serialization.Serializable

/** Many rows, [last] on the final one. */
@Serializable
data class Chunk(val rows: List<RowData>, val last: Boolean)
