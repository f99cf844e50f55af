/*
 * The phone's side of a sync. It dials every host from the link in parallel and runs the session
 * over a connected socket. If no dial succeeds, it binds a server socket on the link's port and
 * waits for a peer until a deadline. The field open always holds the socket or server that is
 * currently blocking, so close() from another thread can unblock run. Failures surface as
 * SyncException, with REFUSED or UNREACHABLE depending on whether any dial was refused.
 */
package com.pellevan.backgammonplyground.data.sync

import java.io.IOException
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The phone's side of a sync: dials the addresses from the [SyncLink], and if none of them
 * answers, listens for the computer to connect instead.
 */
class PhoneConnect(
    private val link: SyncLink,
    private val session: SyncSession,
    private val log: (String) -> Unit = {},
) : AutoCloseable {

    @Volatile private var open: AutoCloseable? = null   // closed by close() to unblock whatever waits

    /**
     * @param onWaiting called with this phone's addresses when no host answered and the phone
     *   starts listening.
     * @param onPeer passed on to the session, which reports the peer's name through it.
     */
    suspend fun run(
        onWaiting: (myIps: List<String>) -> Unit,
        onPeer: (peerName: String) -> Unit,
        waitMs: Long = 90_000,
    ): SyncSession.Result = withContext(Dispatchers.IO) {
        val mine = runCatching { localAddresses() }.getOrElse { emptyList() }
        // hosts on this phone's own subnet first
        val hosts = link.hosts.sortedBy { host ->
            if (mine.any { it.ip.substringBeforeLast('.') == host.substringBeforeLast('.') }) 0 else 1
        }
        log("Sync: this phone " + mine.map { it.ip } + ", trying $hosts port ${link.port}")

        val (socket, refused) = connectFirst(hosts)
        if (socket != null) {
            log("Sync: connected to ${socket.inetAddress?.hostAddress}")
            open = socket
            // A handshake failure after connecting is reported as BROKEN and does not fall back to
            // listening.
            val channel = try { SyncChannel(socket, link.key, computer = false) }
                          catch (e: IOException) {
                              socket.close()
                              throw SyncException(SyncException.Reason.BROKEN,
                                  "no answer: ${e.message}")
                          }
            return@withContext channel.use { session.run(it, computer = false, onPeer) }
        }
        log("Sync: no connection (${if (refused) "refused" else "no answer"}), waiting for the computer")
        onWaiting(mine.map { it.ip })
        // Any ConnectException among the dials picks REFUSED, otherwise UNREACHABLE. The same
        // reason is thrown if the port cannot be bound or the wait times out.
        val reason = if (refused) SyncException.Reason.REFUSED else SyncException.Reason.UNREACHABLE
        val server = runCatching { ServerSocket(link.port) }
            .getOrElse { throw SyncException(reason, reason.message) }
        open = server
        // A null result from awaitPeer means the deadline passed without a session.
        server.use { awaitPeer(it, waitMs, onPeer) ?: throw SyncException(reason) }
    }

    /** Dials all hosts at once; keeps the first socket that connected and closes the rest.
     *  Also tells whether any host refused the connection. */
    private suspend fun connectFirst(hosts: List<String>): Pair<Socket?, Boolean> = coroutineScope {
        val tries = hosts.map { host ->
            async(Dispatchers.IO) { runCatching { SyncChannel.connect(host, link.port, CONNECT_MS) } }
        }.awaitAll()
        // awaitAll waits for every dial to finish, and mapNotNull keeps host order. The socket
        // kept is therefore the earliest successful host in the sorted list, not necessarily the
        // fastest to answer.
        val sockets = tries.mapNotNull { it.getOrNull() }
        sockets.drop(1).forEach { it.close() }
        sockets.firstOrNull() to tries.any { it.exceptionOrNull() is ConnectException }
    }

    /** Accepts local connections until one runs a session or [waitMs] passes; returns null on
     *  timeout. A connection that fails before the peer was reported is turned away and
     *  listening goes on. */
    private suspend fun awaitPeer(
        server: ServerSocket,
        waitMs: Long,
        onPeer: (peerName: String) -> Unit,
    ): SyncSession.Result? {
        // accept() gives up every 500 ms, so the loop can check cancellation and the deadline. A
        // 90 000 ms wait is about 180 such rounds when nobody connects.
        server.soTimeout = 500                           // coroutine deadlines cannot stop accept()
        val deadline = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < deadline) {
            coroutineContext.ensureActive()
            val socket = try { server.accept() } catch (e: SocketTimeoutException) { continue }
            // Connections from addresses that isLocalAddress rejects are dropped without a
            // handshake.
            if (!isLocalAddress(socket.inetAddress)) { socket.close(); continue }
            // trusted turns true once the session reports the peer's name. After that, an
            // IOException ends run instead of resuming listening.
            var trusted = false
            open = socket
            try {
                val channel = SyncChannel(socket, link.key, computer = false)
                return channel.use {
                    session.run(it, computer = false) { peer ->
                        trusted = true           // failures from here on are thrown
                        onPeer(peer)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                socket.close()
                if (trusted) throw e
                // a connection that never spoke the protocol is a stranger, not a knock
                log("Sync: turned away ${socket.inetAddress?.hostAddress}: ${e.message}")
            }
        }
        return null
    }

    // This closes only the resource most recently stored in open, and any error while closing is
    // swallowed.
    override fun close() { runCatching { open?.close() } }

    private companion object {
        /**
         * This is the per-host dial timeout in milliseconds, passed to SyncChannel.connect.
         */
        const val CONNECT_MS = 4_000
    }
}
