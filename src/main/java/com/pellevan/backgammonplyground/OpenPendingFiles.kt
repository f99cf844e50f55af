/*
 * Drains the shared path queue into the app, then raises the window if any wakeup was counted.
 */
package com.pellevan.backgammonplyground

import androidx.compose.runtime.State
import androidx.compose.ui.window.FrameWindowScope
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue

/** Opens the queued paths: existing files are opened together, anything
 *  else is opened as an argument. If any wakeups were raised, the window
 *  is then brought to the front and focused. */
internal class OpenPendingFiles(
    private val app: PlyGroundApp,
    private val windowScope: FrameWindowScope,
    private val pending: ConcurrentLinkedQueue<String>,
    private val wakeups: State<Int>,
) {
    suspend operator fun invoke() {
        // poll returns null once the queue is empty, ending the sequence; an existing a.txt and a
        // missing b.txt land in ready and missing respectively.
        val (ready, missing) = generateSequence { pending.poll() }
            .toList().partition { File(it).isFile }
        if (ready.isNotEmpty()) app.openFiles(ready.map(::File))
        missing.forEach(app::openArgument)
        // The count is read here but never reset.
        if (wakeups.value > 0) {
            windowScope.window.toFront()
            windowScope.window.requestFocus()
        }
    }
}
