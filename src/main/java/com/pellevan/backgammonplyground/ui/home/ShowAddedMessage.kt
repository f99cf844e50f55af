/*
 * Shows the text as a message first, and only after that calls the onAdded callback.
 */
package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.showMessage

/** Shows [text] as a message, then reports the addition through [onAdded]. */
fun showAddedMessage(text: String, onAdded: () -> Unit) {
    showMessage(text)
    onAdded()
}
