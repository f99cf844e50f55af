/*
 * Detects an active ufw or firewalld firewall and builds a shell command that opens a TCP port in
 * it. ufw is checked by reading its config file, and only if that yields nothing is firewall-cmd
 * run, first for the daemon state and then for the port. Every failed probe collapses to null, so
 * callers get either a command or nothing.
 */
package com.pellevan.backgammonplyground.sync

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Detects whether a desktop firewall managed by ufw or firewalld is active,
 * and produces a command that opens a port in it.
 */
object Firewall {
    /**
     * Returns a single ready-to-paste command that opens [port], or null
     * if no firewall trackable through ufw or firewalld is detected.
     *
     * All error paths in the probes return null: a missing tool, a stopped
     * daemon and a probe that doesn't answer within 3 seconds are all
     * treated as "no firewall".
     */
    fun command(port: Int): String? {
        // When both firewalls are active, ufw wins, and firewall-cmd is never spawned.
        return ufw(port) ?: firewalld(port)
    }

    private fun ufw(port: Int): String? {
        val enabled = runCatching {
            File("/etc/ufw/ufw.conf")
                .readLines()
                .any { it.trim().equals("ENABLED=yes", ignoreCase = true) }
        }.getOrDefault(false)
        return if (enabled) "sudo ufw allow $port/tcp" else null
    }

    private fun firewalld(port: Int): String? {
        if (firewalldAsk("--state") != "running") return null
        // Only the exact answer "no" yields a command, so an already open port ("yes") or a failed
        // probe (null) both return null.
        return if (firewalldAsk("--query-port=$port/tcp") == "no") {
            "sudo firewall-cmd --permanent --add-port=$port/tcp && " +
                "sudo firewall-cmd --reload"
        } else null
    }

    /**
     * Run `firewall-cmd <args>` and return its trimmed output, with stderr
     * merged into stdout. Gives up after 3 seconds. Null on any failure path.
     */
    private fun firewalldAsk(vararg args: String): String? {
        return runCatching {
            val process = ProcessBuilder("firewall-cmd", *args)
                .redirectErrorStream(true)
                .start()
            // On timeout, the return inside the inline runCatching exits firewalldAsk itself with
            // null.
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                process.destroy()
                return null
            }
            process.inputStream.bufferedReader().readText().trim()
        }.getOrNull()
    }
}
