/*
 * Lets one process own a lock file and receive paths from later launches over loopback. acquire
 * locks, opens the server and writes its port, then a daemon thread passes each connection's lines
 * to the callback; send reads that port and writes one path per line.
 */
package com.pellevan.backgammonplyground

import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * One running copy. The first launch takes an exclusive lock on a lock file and listens on a TCP
 * loopback socket whose port it publishes next to the lock. A later launch notices it can't lock
 * and sends its file list to that port.
 */
object SingleInstance {
    private val lockFile get() = DataDirs.file("instance.lock")
    private val portFile get() = DataDirs.file("instance.port")

    // Hold these for the lifetime of the process so the lock stays held.
    private var channelHolder: RandomAccessFile? = null
    private var server: ServerSocket? = null

    /**
     * Tries to become the primary instance. Returns true if this process is now the primary (and starts a
     * listener that delivers files from secondary launches via [onFiles]); false if another instance already
     * holds the lock, in which case the caller can [send] its files there.
     */
    fun acquire(onFiles: (List<String>) -> Unit): Boolean {
        val raf = RandomAccessFile(lockFile, "rw")
        // tryLock gives null when another process holds the lock; any thrown failure, such as a
        // lock already held in this JVM, also counts as not primary.
        val lock = runCatching { raf.channel.tryLock() }.getOrNull()
        if (lock == null) {
            raf.close()
            return false
        }
        channelHolder = raf
        // Port 0 lets the system pick a free port.
        val s = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
        server = s
        portFile.writeText(s.localPort.toString())
        thread(isDaemon = true, name = "single-instance") {
            while (!s.isClosed) {
                // accept throws once release closes the socket, which ends the loop.
                val c = runCatching { s.accept() }.getOrNull() ?: break
                runCatching {
                    // Each connection delivers one batch, read until the sender closes its stream;
                    // a failing callback drops only that batch.
                    c.use { sock -> onFiles(sock.getInputStream().bufferedReader().readLines()) }
                }
            }
        }
        return true
    }

    /** Sends [paths] to the primary instance's listener. Returns false if it couldn't be reached. */
    fun send(paths: List<String>): Boolean = runCatching {
        // A missing or malformed port file, or a refused connection, yields false.
        val p = portFile.readText().trim().toInt()
        Socket(InetAddress.getLoopbackAddress(), p).use { s ->
            s.getOutputStream().bufferedWriter().use { w ->
                paths.forEach { w.write(it); w.newLine() }
            }
        }
        true
    }.getOrDefault(false)

    /** Best-effort cleanup. */
    fun release() {
        runCatching { server?.close() }
        runCatching { portFile.delete() }
    }
}
