/*
 * Forwards an informational message to the shared AppLog.
 */
package com.pellevan.backgammonplyground.ui.sync

import com.pellevan.backgammonplyground.AppLog

private fun logInfo(message: String) = AppLog.i(message)
