/*
 * Runs the listening and dialling side of a local-network sync and hands the first usable
 * connection to a SyncSession. The serve method starts four parts. One accepts incoming sockets,
 * one dials ARP neighbours on a timer, and one opens a SyncChannel for each socket. The fourth is
 * the caller's loop, which runs the session on each ready channel in turn. Sockets from both
 * accepting and dialling go through offer into the found channel. Every path ends in the same
 * shutdown: the listener is closed, found is closed and every offered socket is closed.
 *
 * Defines the sync port constants and turns Windows ARP tables into a list of neighbour IPv4
 * addresses.
 */
package com.pellevan.backgammonplyground.sync

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.DataDirs
import com.pellevan.backgammonplyground.data.sync.SyncChannel
import com.pellevan.backgammonplyground.data.sync.SyncException
import com.pellevan.backgammonplyground.data.sync.SyncSession
import com.pellevan.backgammonplyground.data.sync.isLocalAddress
import com.pellevan.backgammonplyground.data.sync.localAddresses
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

const val SYNC_PORT = 47470

private const val SYNC_PORTS = 5

/**
 * Parses the output of Windows `arp -a` into the distinct IPv4 addresses of
 * neighbours, skipping broadcast and IPv4 multicast entries.
 */
fun windowsArpNeighbours(out: String): List<String> {
    val ip = Regex("\\d{1,3}(\\.\\d{1,3}){3}")
    val mac = Regex("[0-9a-fA-F]{2}(-[0-9a-fA-F]{2}){5}")
    return out.lineSequence()
        .mapNotNull { line ->
            val cols = line.trim().split(Regex("\\s+"))
            // Header and interface lines fail the IP and MAC column checks and are dropped.
            if (cols.size >= 2 && ip.matches(cols[0]) && mac.matches(cols[1])) {
                val hw = cols[1].lowercase()
                if (hw != "ff-ff-ff-ff-ff-ff" && !hw.startsWith("01-00-5e")) cols[0] else null
            } else null
        }
        .distinct()
        .toList()
}

/**
 * The server half of a net sync: listens for peers that dial in, and dials out to the
 * peers it can find. Only connections between local addresses are offered to the
 * handshake; anything else is closed on arrival.
 */
class SyncServer private constructor(
    private val socket: ServerSocket,
    private val key: ByteArray,
) : AutoCloseable {

    /**
     * The bound listening port; tryAll also dials peers on this same port number.
     */
    val port: Int get() = socket.localPort

    /** Connections waiting for a handshake. Unlimited, so offering one never blocks. */
    private val found = Channel<Socket>(Channel.UNLIMITED)

    /** Every connection [offer] has taken, so that they can all be closed when the server is done. */
    private val connections = ConcurrentHashMap.newKeySet<Socket>()

    /**
     * Accepts and dials peers until one of them completes a sync with [session], then shuts
     * the server down and returns the result. [onPeer] is told the name of a peer once it is trusted.
     */
    suspend fun serve(
        session: SyncSession,
        onPeer: (String) -> Unit,
    ): SyncSession.Result = coroutineScope {
        // Once the listener is closed during shutdown, accept throws an IOException, which is what
        // ends this loop.
        val accepting = launch(Dispatchers.IO) {
            while (isActive) {
                val knocked = try { socket.accept() } catch (_: IOException) { break }
                // Anything not between local addresses is turned away before the handshake ever sees it.
                if (isLocalAddress(knocked.inetAddress) && isLocalAddress(knocked.localAddress)) offer(knocked)
                else knocked.close()
            }
        }
        // The first round starts 8 s after serve begins, and each later round starts 4 s after the
        // previous one finishes; the session callback cancels this job once a peer is trusted.
        val looking = launch(Dispatchers.IO) {
            delay(NEIGHBOUR_DELAY_MS)
            while (isActive) {
                tryAll(neighbours())
                delay(NEIGHBOUR_EVERY_MS)
            }
        }

        // Each connection's channel is opened in its own coroutine, so a slow one holds up none of the others.
        val ready = Channel<Pair<Socket, SyncChannel>>(Channel.UNLIMITED)
        // The for loop ends only when found is closed; a socket whose channel fails with an
        // IOException is logged and closed, not passed on.
        val opening = launch(Dispatchers.IO) {
            for (knocked in found) {
                launch {
                    try {
                        ready.send(knocked to SyncChannel(knocked, key, true))
                    } catch (e: IOException) {
                        AppLog.i("Sync: turned away ${knocked.inetAddress?.hostAddress}: ${e.message}")
                        knocked.close()
                    }
                }
            }
        }
        // Without this, the receive below would wait forever after opening ends; with it, receive
        // fails on the closed channel and that failure leaves serve.
        opening.invokeOnCompletion { ready.close() }

        try {
            while (true) {
                val (knocked, channel) = ready.receive()
                // Set by the session's callback, this flag decides below whether a failure ends
                // serve or only skips this peer.
                var trusted = false
                try {
                    try {
                        // The first session that completes returns from serve, and use closes its
                        // channel either way.
                        return@coroutineScope channel.use { ch ->
                            session.run(ch, true) { name ->
                                trusted = true
                                looking.cancel() // a peer is trusted; stop dialling the neighbours.
                                onPeer(name)
                            }
                        }
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling serve is never mistaken for a failed peer
                        // and swallowed.
                        throw e
                    } catch (e: Exception) {
                        // A failure ends the sync once the peer is trusted, or when its version
                        // does not fit; any other peer is only turned away.
                        if (trusted || e is SyncException && e.reason == SyncException.Reason.VERSION) throw e
                        AppLog.i("Sync: turned away ${knocked.inetAddress?.hostAddress}: ${e.message}")
                    }
                } finally {
                    // Every connection taken from ready is closed, whichever way its sync ends.
                    knocked.close()
                }
            }
            // The loop ends only by returning a result or by throwing.
            @Suppress("UNREACHABLE_CODE")
            error("unreachable")
        } finally {
            // Shut the server down, whichever way the sync ended.
            socket.close()
            // Closing found ends the opening loop, and any socket offered from now on is closed by
            // offer.
            found.close()
            connections.forEach { it.close() }
            accepting.cancel()
            looking.cancel()
            opening.cancel()
        }
    }

    /** Dials every host on this device's local subnets. */
    suspend fun searchNetwork() {
        tryAll(
            localAddresses()
                .flatMap { arrangement ->
                    // Only subnets from /22 to /30 are searched.
                    if (arrangement.prefix !in 22..30) emptyList() else {
                        val mine = arrangement.ip.split('.').fold(0L) { n, octet -> (n shl 8) + octet.toLong() }
                        val size = 1L shl (32 - arrangement.prefix)
                        // The first address of the subnet.
                        val start = mine - mine % size
                        // Every host but the network and broadcast addresses, and not this device.
                        (1 until size - 1)
                            .map { start + it }
                            .filter { it != mine }
                            .map {
                                (3 downTo 0).joinToString(".") { position -> ((it shr 8 * position) and 0xFF).toString() }
                            }
                    }
                }
                .also { AppLog.i("Sync: searching ${it.size} addresses") }
        )
    }

    /** Dials one host by name or address, on the port typed after a colon or else on this server's own. */
    suspend fun connectTo(host: String) {
        val typed = host.trim()
        tryAll(listOf(typed.substringBefore(':')), typed.substringAfter(':', "").toIntOrNull() ?: port)
    }

    /** Dials every host at once on port [to], at most 64 at a time, and offers each connection that opens. */
    private suspend fun tryAll(hosts: List<String>, to: Int = port) {
        coroutineScope {
            // Every host still gets its own async, but only 64 of them hold a permit and dial at
            // any moment.
            val inFlight = Semaphore(64)
            hosts.distinct().map { host ->
                async(Dispatchers.IO) {
                    inFlight.withPermit {
                        // A dial that fails or times out after CONNECT_MS yields null and is
                        // dropped silently.
                        runCatching { SyncChannel.connect(host, to, CONNECT_MS) }
                            .getOrNull()?.let(::offer)
                    }
                }
            }.awaitAll()
        }
    }

    /**
     * Takes a connection on, or closes it. Called from the listener's coroutine and from
     * every dial's, so it has to be as safe as the set it feeds.
     */
    internal fun offer(s: Socket) {
        // The socket is recorded before it is sent, so shutdown closes it even while it waits in
        // found.
        connections += s
        // found is unlimited, so trySend fails only once the channel is closed, and the socket is
        // then closed here.
        if (found.trySend(s).isFailure) s.close()
    }

    /**
     * The addresses in the operating system's ARP table, other than this device's own;
     * empty if the table cannot be read.
     */
    private fun neighbours(): List<String> = runCatching {
        // This device's own addresses are collected so that they can be removed from the table.
        val mine = localAddresses().mapTo(HashSet()) { it.ip }
        val text = if (DataDirs.isWindows) {
            val p = ProcessBuilder("arp", "-a").redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            // The output has already been read to its end, and the process is then given up to 3 s
            // to exit.
            p.waitFor(3, TimeUnit.SECONDS)
            windowsArpNeighbours(out)
        } else {
            // Skips the header row and keeps the first whitespace-separated column of each row.
            File("/proc/net/arp").readLines().drop(1)
                .mapNotNull { line -> line.trim().split(Regex("\\s+")).firstOrNull() }
        }
        // Any exception while reading or parsing falls through to the empty list below.
        text.filter { it !in mine }
    }.getOrDefault(emptyList())

    /**
     * Does the same socket and channel shutdown as the end of serve, for a server that is dropped
     * without serving.
     */
    override fun close() {
        socket.close()
        found.close()
        connections.forEach { it.close() }
    }

    companion object {
        /** How long [serve] waits before it first dials the neighbours. */
        private const val NEIGHBOUR_DELAY_MS = 8_000L

        /** How long [serve] waits between later rounds of dialling the neighbours. */
        private const val NEIGHBOUR_EVERY_MS = 4_000L

        /** The time each dial is given to connect. */
        private const val CONNECT_MS = 1_000

        /** Binds the first free port from 47470 to 47474. */
        fun open(key: ByteArray): SyncServer {
            var last: IOException? = null
            // Each port gets a fresh socket, with reuseAddress set before bind so that the option
            // takes effect.
            for (port in SYNC_PORT until SYNC_PORT + SYNC_PORTS) {
                val socket = ServerSocket()
                try {
                    socket.reuseAddress = true
                    socket.bind(InetSocketAddress(port))
                    return SyncServer(socket, key)
                } catch (e: IOException) {
                    // The unbound socket is closed, and its error is kept as the cause if every
                    // port fails.
                    socket.close()
                    last = e
                }
            }
            throw IOException("Ports 47470 to 47474 are all in use", last)
        }
    }
}
