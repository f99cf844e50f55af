/*
 * Sets Swing menu colours for a dark or light scheme by writing ColorUIResource values into the
 * UIManager defaults. It then rebuilds the menu bar UI of every open JFrame on the event thread so
 * the new defaults take effect. Calling apply again switches schemes.
 */
package com.pellevan.backgammonplyground

import java.awt.Color
import java.awt.Window

import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.plaf.ColorUIResource

object MenuColours {
  private val keys =
      listOf("Menu", "MenuItem", "CheckBoxMenuItem", "RadioButtonMenuItem")

  /**
   * ColorUIResource marks the value as a look-and-feel default, which installUI may replace.
   */
  private fun putUiColour(key: String, rgb: Int) =
      UIManager.put(key, ColorUIResource(rgb))

  fun apply(dark: Boolean) {
    // Values are 0xRRGGBB, so 0x23_2428 gives red 0x23, green 0x24 and blue 0x28.
    val bg = if (dark) 0x23_2428 else 0xF2_F2F2
    val fg = if (dark) 0xE6_E6E6 else 0x1A_1A1A
    val off = if (dark) 0x6E_7177 else 0xA8_A8A8
    val selBg = if (dark) 0x3A_3E45 else 0xD5_DBE5
    val accel = if (dark) 0x9A_A4B5 else 0x5A_6B85
    putUiColour("MenuBar.background", bg)
    putUiColour("MenuBar.foreground", fg)
    putUiColour("MenuBar.borderColor", if (dark) 0x3A_3E45 else 0xD0_D0D0)
    putUiColour("PopupMenu.background", bg)
    putUiColour("PopupMenu.foreground", fg)
    putUiColour("Separator.foreground", if (dark) 0x45_484E else 0xC8_C8C8)
    putUiColour("Separator.background", bg)
    // Each key gets the same seven entries, such as "MenuItem.selectionBackground".
    keys.forEach { key ->
      putUiColour("$key.background", bg)
      putUiColour("$key.foreground", fg)
      putUiColour("$key.disabledForeground", off)
      putUiColour("$key.selectionBackground", selBg)
      putUiColour("$key.selectionForeground", fg)
      putUiColour("$key.acceleratorForeground", accel)
      putUiColour("$key.acceleratorSelectionForeground", accel)
    }
    // Refresh the menu bar of every open frame so it picks up the new colours.
    SwingUtilities.invokeLater {
      // Only JFrames with a menu bar are refreshed, and all other windows are skipped.
      Window.getWindows().forEach { w ->
        (w as? JFrame)?.jMenuBar?.let { mb ->
          SwingUtilities.updateComponentTreeUI(mb)
          // This is set after updateComponentTreeUI. It is a plain Color rather than a UIResource,
          // so later UI installs keep it.
          mb.background = Color(bg)
        }
      }
    }
  }
}
