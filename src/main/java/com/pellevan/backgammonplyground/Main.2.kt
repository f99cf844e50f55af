/*
 * Starts the desktop app: it registers handlers for paths passed in from outside and for uncaught
 * errors, loads saved window geometry, then opens one window that shows the navigation inside a
 * theme built from live settings. Outside paths and dropped files both go into one concurrent
 * queue and bump a shared counter, which the window polls so it opens the queued paths and comes
 * to the front after each hand-over. Closing the window saves its geometry unless it is full
 * screen, clears the view models and shuts the app down, in that order. The first uncaught error
 * appears in a dialog that can save the log.
 */
package com.pellevan.backgammonplyground

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pellevan.backgammonplyground.ui.game.GameViewModel
import com.pellevan.backgammonplyground.ui.shell.ShellState
import java.awt.datatransfer.DataFlavor
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDropEvent
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

fun main() {
    // Paths handed to the app from outside wait here until the window picks them up;
    // every hand-over bumps the counter so the window knows to come forward.
    val pending = ConcurrentLinkedQueue<String>()
    val raise = AtomicInteger()
    SingleInstance.onPaths { paths ->
        pending.addAll(paths.filter { it.isNotBlank() })
        raise.incrementAndGet()
    }

    // Only the first uncaught error is shown until the user dismisses it.
    val crash = MutableStateFlow<Throwable?>(null)
    AppLog.onUncaught { e ->
        crash.compareAndSet(null, e)
    }

    val app = PlyGroundApp()
    val saved = WindowPrefs.load()
    // Being true only when no preferences were loaded, this is passed to AppNav as the new-install
    // flag.
    val newInstall = saved == null

    application {
        // The saved width and height are read as dp; with nothing saved, the window opens at 1000
        // by 750.
        val state = rememberWindowState(
            size = if (saved != null) DpSize(saved.width.dp, saved.height.dp) else DpSize(1000.dp, 750.dp),
        )
        // Holds the size recorded in the first LaunchedEffect of the window content; quit compares
        // against it to decide whether the saved numbers can be kept.
        var settled: DpSize? = null
        // remember keeps a single store across recompositions, so GameViewModel is created once
        // and lives until quit clears the store.
        val owner = remember {
            object : ViewModelStoreOwner {
                override val viewModelStore = ViewModelStore()
            }
        }
        val shell = remember { ShellState() }

        fun quit() {
            val p = state.position
            // While the window still has the size it settled at, keep the saved numbers
            // instead of writing back a size that only differs by rounding.
            val keepSaved = saved != null && settled != null && state.size == settled
            // A full-screen window writes nothing, so its size never becomes the saved size. A
            // maximized window saves its current size along with the maximized flag.
            if (state.placement != WindowPlacement.Fullscreen) {
                WindowPrefs.save(
                    WindowPrefs.Saved(
                        if (keepSaved) saved!!.width else state.size.width.value.toInt(),
                        if (keepSaved) saved!!.height else state.size.height.value.toInt(),
                        p.takeIf { it.isSpecified }?.x?.value?.toInt(),
                        p.takeIf { it.isSpecified }?.y?.value?.toInt(),
                        state.placement == WindowPlacement.Maximized,
                    )
                )
            }
            // The view models are cleared before app.shutdown, and the window exits last.
            owner.viewModelStore.clear()
            app.shutdown()
            exitApplication()
        }

        fun toggleFullScreen() {
            state.placement =
                if (state.placement == WindowPlacement.Fullscreen) WindowPlacement.Floating
                else WindowPlacement.Fullscreen
        }

        // Each setting is collected as state, so any change recomposes PlyGroundTheme with the new
        // value.
        val errorUnit by app.settings.errorUnit.collectAsState()
        val checkerStyle by app.settings.checkerStyle.collectAsState()
        val scoreAway by app.settings.scoreAway.collectAsState()
        val cubeSpread by app.settings.cubeSpread.collectAsState()
        val slowModes by app.settings.slowModes.collectAsState()
        val shareDark by app.settings.shareDark.collectAsState()
        val shareChances by app.settings.shareChances.collectAsState()
        val appTheme by app.settings.appTheme.collectAsState()
        val crashed by crash.collectAsState()

        Window(
            onCloseRequest = { quit() },
            state = state,
            title = "Backgammon PlyGround",
        ) {
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                val gameVm = viewModel { GameViewModel(app) }

                LaunchedEffect(Unit) {
                    settled = state.size
                }

                // Starts from the current counter and re-reads it every 250 ms. Two hand-overs
                // inside one interval move it, for example, from 0 to 2 and raise the window only
                // once.
                val wakeups = produceState(raise.get()) {
                    while (true) {
                        delay(250)
                        value = raise.get()
                    }
                }
                LaunchedEffect(wakeups.value) {
                    // Opens what the queue holds; the greater-than-zero check stops an untouched
                    // counter from pulling the window forward at startup.
                    OpenPendingFiles(app, this@Window, pending, wakeups)()
                }

                // Files dropped on the window go the same way as paths handed over from outside.
                DisposableEffect(Unit) {
                    val target = DropTarget(window, DnDConstants.ACTION_COPY, object : DropTargetAdapter() {
                        override fun drop(event: DropTargetDropEvent) {
                            // Only file lists are accepted; any other content is rejected before
                            // acceptDrop is called.
                            if (!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                                event.rejectDrop()
                                return
                            }
                            event.acceptDrop(DnDConstants.ACTION_COPY)
                            val files = event.transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>
                            // Entries that are not File objects are skipped. If the cast fails,
                            // the counter is still bumped, and dropComplete reports failure.
                            files?.filterIsInstance<File>()?.forEach { pending.add(it.path) }
                            raise.incrementAndGet()
                            event.dropComplete(files != null)
                        }
                    })
                    onDispose {
                        // Detaches the drop target from the window when this effect leaves
                        // composition.
                        target.component = null
                    }
                }

                PlyGroundTheme(
                    appTheme = appTheme,
                    checkerStyle = checkerStyle,
                    errorUnit = errorUnit,
                    scoreAway = scoreAway,
                    cubeSpread = cubeSpread,
                    slowModes = slowModes,
                    shareDark = shareDark,
                    shareChances = shareChances,
                ) {
                    AppNav(app, shell, gameVm, newInstall)

                    // The dialog sits over AppNav while an error is held. All three ways out reset
                    // it to null, so a later error can be captured.
                    crashed?.let { e ->
                        AlertDialog(
                            onDismissRequest = { crash.value = null },
                            text = {
                                Text("${e.javaClass.simpleName}: ${e.message ?: "no message"}\n\nIt was written to the log. The app may still work; if it doesn't, restart it. Send the log to help fix it.")
                            },
                            confirmButton = {
                                TextButton(onClick = {
                                    crash.value = null
                                    AppLog.sendReport().let { showMessage("Log saved to ${it.path}") }
                                }) {
                                    Text("Save log")
                                }
                            },
                            dismissButton = {
                                TextButton(onClick = { crash.value = null }) {
                                    Text("Close")
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}
