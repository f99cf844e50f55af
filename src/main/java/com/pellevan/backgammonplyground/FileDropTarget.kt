/*
 * Runs on the AWT event thread when files are dropped and passes their paths on through a
 * thread-safe queue plus an atomic wakeup counter. The window's content takes it as its drop
 * target, which accepts the drop before calling it and completes the drop with its answer.
 */
package com.pellevan.backgammonplyground

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

/** Drop handler for the main window: queues the dropped paths,
 *  completes the drop and raises a wakeup. */
internal class FileDropTarget(
    private val raise: AtomicInteger,
    private val pending: ConcurrentLinkedQueue<String>,
) : DragAndDropTarget {
    @OptIn(ExperimentalComposeUiApi::class)
    override fun onDrop(event: DragAndDropEvent): Boolean {
        // Unsupported or failed transfers become null, so non-file drops queue nothing and report
        // failure.
        val files = runCatching {
            @Suppress("UNCHECKED_CAST")
            event.awtTransferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
        }.getOrNull()
        files?.forEach { pending.add(it.path) }
        // The counter rises even on failed drops, so a wakeup still occurs.
        raise.incrementAndGet()
        return files != null
    }
}
