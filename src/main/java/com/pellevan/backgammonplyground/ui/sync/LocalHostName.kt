package com.pellevan.backgammonplyground.ui.sync

import java.net.InetAddress

/**
 * The computer's name, or "Computer" when it cannot be resolved.
 */
internal suspend fun readLocalName(): String = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("Computer")
