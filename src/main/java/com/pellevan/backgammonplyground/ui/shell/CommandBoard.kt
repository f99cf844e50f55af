/*
 * Keeps an ordered, Compose-observable list of command registrations in which the latest entry for
 * a key wins. Owners add a command and later remove their own instance, which brings back any
 * earlier registration.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.runtime.mutableStateListOf

/** Registry of published commands, keyed by [Cmd]. */
class CommandBoard {

    private val entries = mutableStateListOf<Pair<Cmd, Command>>()

    /** Publishes a command. A later registration of the same enumerable shadows the earlier one;
     *  remove it again to reveal the shadowed. */
    fun add(cmd: Cmd, c: Command) { entries.add(cmd to c) }

    /** Withdraws every registration of this exact command under this enumerable. */
    fun remove(cmd: Cmd, c: Command) {
        // Matching is by reference, so another owner's Command stays.
        entries.removeAll { (k, v) -> k == cmd && v === c }
    }

    /** The most recent registration for an enumerable, or null if there is none. */
    operator fun get(cmd: Cmd): Command? = entries.lastOrNull { it.first == cmd }?.second

    /**
     * False when nothing is registered.
     */
    fun enabled(cmd: Cmd): Boolean = get(cmd)?.enabled ?: false

    /** Runs the registered command only if it is enabled. */
    fun run(cmd: Cmd) {
        get(cmd)?.takeIf { it.enabled }?.run()
    }
}
