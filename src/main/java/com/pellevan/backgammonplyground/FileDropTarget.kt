/*
 * Runs on the AWT event thread when files are dropped and passes their paths on through a
 * thread-safe queue plus an atomic wakeup counter.
 */
package com.pellevan.backgammonplyground

import java.awt.datatransfer.DataFlavor
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDropEvent
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

/** Drop handler for the main window: queues the dropped paths,
 *  completes the drop and raises a wakeup. */
internal class FileDropTarget(
    private val raise: AtomicInteger,
    private val pending: ConcurrentLinkedQueue<String>,
) : DropTargetAdapter() {
    override fun drop(e: DropTargetDropEvent) {
        e.acceptDrop(DnDConstants.ACTION_COPY)
        // Unsupported or failed transfers become null, so non-file drops queue nothing and report
        // failure.
        val files = runCatching {
            @Suppress("UNCHECKED_CAST")
            e.transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
        }.getOrNull()
        files?.forEach { pending.add(it.path) }
        e.dropComplete(files != null)
        // The counter rises even on failed drops, so a wakeup still occurs.
        raise.incrementAndGet()
    }
}
