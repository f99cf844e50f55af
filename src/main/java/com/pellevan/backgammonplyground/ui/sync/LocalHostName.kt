package com.pellevan.backgammonplyground.ui.sync

import java.net.InetAddress

/**
 * The computer's name, or "Computer" when it cannot be resolved.
 */
private suspend fun localHostName(): String = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("Computer")
