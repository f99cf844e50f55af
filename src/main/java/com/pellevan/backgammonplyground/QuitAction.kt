/*
 * Packs everything quit needs into a no-argument function usable as a plain callback. quit saves
 * the main window's bounds unless it is full screen, clears the view models, shuts the app down
 * and leaves the application, in that order.
 */
package com.pellevan.backgammonplyground

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import kotlin.jvm.internal.Ref

/** Quits the app, handing over the window state, the saved window
 *  preferences, the settled size, the window owner and the app. */
internal class QuitAction(
    private val state: WindowState,
    private val saved: WindowPrefs.Saved?,
    private val settled: Ref.ObjectRef<DpSize?>,
    private val owner: MainViewModelStoreOwner,
    private val app: PlyGroundApp,
    private val thisApplication: ApplicationScope,
) : () -> Unit {
    /**
     * Passing the Ref holder rather than its element lets quit see a size settled after
     * construction.
     */
    override operator fun invoke() =
        quit(state, saved, settled, owner, app, thisApplication)
}

/** Saves the window's bounds, clears the view models, shuts the app down and exits. */
internal fun quit(
    state: WindowState,
    saved: WindowPrefs.Saved?,
    settled: Ref.ObjectRef<DpSize?>,
    owner: MainViewModelStoreOwner,
    app: PlyGroundApp,
    thisApplication: ApplicationScope,
) {
    val p = state.position
    // While the window still has the size it settled at, keep the saved numbers
    // instead of writing back a size that only differs by rounding.
    val keepSaved = saved != null && settled.element != null && state.size == settled.element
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
    thisApplication.exitApplication()
}
