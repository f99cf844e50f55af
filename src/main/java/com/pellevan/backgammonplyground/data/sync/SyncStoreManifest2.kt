/*
 * Reads the store's rows and places them into a shared reference.
 */
package com.pellevan.backgammonplyground.data.sync

import kotlin.jvm.internal.Ref

private class SyncStoreManifest2(
    private val out: Ref.ObjectRef<List<RowInfo>>,
    private val store: SyncStore,
) {
    /** Stores the rows read from [store] into [out]. */
    suspend operator fun invoke() {
        // Each call replaces out.element whole rather than adding to it.
        out.element = store.readRows()
    }
}
