/*
 * An IOException that carries one of a fixed set of failure reasons. Its message is the reason's
 * screen text unless a non-empty detail replaces it, as with the frame size SyncChannel reports.
 */
package com.pellevan.backgammonplyground.data.sync

import java.io.IOException

/** A sync failure with a message phrased for the screen. */
class SyncException(val reason: Reason, detail: String = "") : IOException(
    detail.ifEmpty { reason.message }
) {
    // Each constant pairs a failure kind with the sentence shown to the user.
    enum class Reason(val message: String) {
        WRONG_KEY("This QR code is out of date. Open the sync window on the computer again and scan the new code."),
        VERSION("The two apps speak different versions of sync. Update PlyGround on both and try again."),
        NOT_LOCAL("That address is not on a local network. Sync only works between devices on the same network."),
        BROKEN("The connection was lost. Nothing is damaged: sync again."),
        REFUSED("The computer turned the connection down. Is its sync window still open?"),
        UNREACHABLE("The computer didn't answer. Check that its sync window is still open and that both are on the same Wi-Fi (not a guest network). A firewall on the computer or a VPN on this phone can also block it."),
    }
}
