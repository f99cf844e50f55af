/*
 * Applies each rename through the store's dao to rows and times, and to links when a position or
 * category is renamed.
 */
package com.pellevan.backgammonplyground.data.sync

private class SyncStoreRename2(
    private val renames: Map<Ref, String>,
    private val store: SyncStore,
) {
    /**
     * Applies a batch of name changes in room.
     */
    suspend operator fun invoke() {
        // Entries run in the map's iteration order, and an empty map makes no dao calls.
        for ((ref, to) in renames) {
            store.dao.renameRows(ref.kind, ref.uid, to)
            // the times table carries its own copy of the name
            store.dao.renameTimes(ref.kind, ref.uid, to)
            // a position or category renamed here also updates the links to it
            if (ref.kind == "position" || ref.kind == "category") {
                // The links update passes only the uid and the new name, not the kind.
                store.dao.renameInLinks(ref.uid, to)
            }
        }
    }
}
