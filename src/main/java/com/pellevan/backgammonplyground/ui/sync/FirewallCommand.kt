/*
 * Looks up the firewall command for the given server's port, which may be null.
 */
package com.pellevan.backgammonplyground.ui.sync

import com.pellevan.backgammonplyground.sync.Firewall
import com.pellevan.backgammonplyground.sync.SyncServer

internal suspend fun firewallStatus(server: SyncServer): String? = Firewall.command(server.port)
