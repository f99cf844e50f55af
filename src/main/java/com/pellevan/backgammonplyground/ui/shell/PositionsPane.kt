/*
 * Closed set of panes the positions manager can show; Folder carries a nullable folder id.
 */
package com.pellevan.backgammonplyground.ui.shell

/** Which pane the positions manager shows. */
sealed interface PositionsPane {
    data class Folder(val id: Long?) : PositionsPane
    data object Marked : PositionsPane
    data object Learned : PositionsPane
    data object Errors : PositionsPane
}
