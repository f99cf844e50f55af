/*
 * Binds a row and the mine map so that SyncStore.takeNewer works as a two-argument function.
 */
package com.pellevan.backgammonplyground.data.sync

private class SyncStoreTake7(
    private val row: RowData,
    private val mine: Map<String, Long>,
) : (String, Boolean) -> Boolean {
    override operator fun invoke(key: String, theirsWinsTie: Boolean): Boolean {
        // Key and tie flag pass straight through, and the result comes from takeNewer alone.
        return SyncStore.takeNewer(row, mine, key, theirsWinsTie)
    }
}
