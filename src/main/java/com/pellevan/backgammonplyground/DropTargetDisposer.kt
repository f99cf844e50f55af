/*
 * Compose effect result that calls removeNotify on the held AWT DropTarget when the effect is
 * disposed.
 */
package com.pellevan.backgammonplyground

import androidx.compose.runtime.DisposableEffectResult

import java.awt.dnd.DropTarget

class DropTargetDisposer(private val target: DropTarget) : DisposableEffectResult {
  override fun dispose() {
    target.removeNotify()
  }
}
