/*
 * Wraps a connected socket in an encrypted, compressed message channel. The constructor runs the
 * handshake at once under the short timeout: each side sends a random nonce, reads the peer's, and
 * derives one AES key per direction, and trusted() then lengthens the timeout for the session.
 * send and receive each keep their own frame counter, which becomes the GCM IV, so both ends must
 * exchange frames in the same order. The companion's connect opens the socket that is then passed
 * in here.
 */
package com.pellevan.backgammonplyground.data.sync

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * One connection's framing: a random nonce each way, per-direction keys derived from the shared
 * secret, gzip, then length-prefixed AES-GCM frames. A wrong key fails on the first decrypt.
 */
class SyncChannel(
    private val socket: Socket,
    key: ByteArray,
    computer: Boolean,
) : AutoCloseable {

    // Buffered, so a frame's length and body leave in one socket write.
    private val input: DataInputStream
    private val output: DataOutputStream

    /**
     * Both ends derive the same two keys, and the computer sends with the key the phone receives
     * with, and the reverse.
     */
    private val sendKey: SecretKeySpec
    private val receiveKey: SecretKeySpec
    /**
     * Per-direction frame counters start at zero and rise by one per frame, supplying the IV in
     * cipher.
     */
    private var sent = 0L
    private var received = 0L

    init {
        socket.soTimeout = HANDSHAKE_TIMEOUT_MS
        socket.tcpNoDelay = true
        input = DataInputStream(socket.getInputStream().buffered())
        output = DataOutputStream(socket.getOutputStream().buffered())

        // both ends contribute half the salt: neither side controls the keys on its own
        val mine = ByteArray(NONCE).also { SecureRandom().nextBytes(it) }
        // Written and flushed before reading, so neither side waits on the other for its nonce.
        output.write(mine)
        output.flush()
        val theirs = ByteArray(NONCE).also { input.readFully(it) }

        // The computer's nonce always comes first, so both ends build the same 32-byte salt:
        // computer nonce A and phone nonce B give A+B on each side.
        val salt = if (computer) mine + theirs else theirs + mine
        val fromComputer = SecretKeySpec(hkdf(key, salt, "computer to phone"), "AES")
        val fromPhone = SecretKeySpec(hkdf(key, salt, "phone to computer"), "AES")
        sendKey = if (computer) fromComputer else fromPhone
        receiveKey = if (computer) fromPhone else fromComputer
    }

    /** Switches the socket to the longer session timeout. */
    fun trusted() {
        socket.soTimeout = SESSION_TIMEOUT_MS
    }

    private fun cipher(mode: Int, key: SecretKeySpec, counter: Long): Cipher {
        // 96-bit IV: the counter fills the last 8 bytes big-endian, the first 4 stay zero
        val iv = ByteArray(12)
        var c = counter
        // Counter 258 sets IV bytes ten and eleven to 0x01 and 0x02, with the rest zero; the
        // counter only grows, so a key never sees the same IV twice on this channel.
        for (i in 0 until 8) {
            iv[11 - i] = c.toByte()
            c = c ushr 8
        }
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, key, GCMParameterSpec(128, iv))
        }
    }

    fun send(message: String) {
        val gz = ByteArrayOutputStream()
        GZIPOutputStream(gz).use { it.write(message.toByteArray(Charsets.UTF_8)) }
        // The counter is read, then incremented; the sealed frame is the compressed bytes plus a
        // 16-byte tag.
        val sealed = cipher(Cipher.ENCRYPT_MODE, sendKey, sent++).doFinal(gz.toByteArray())
        output.writeInt(sealed.size)
        output.write(sealed)
        output.flush()
    }

    fun receive(): String {
        val size = input.readInt()
        // sizes include the GCM tag; the first frame has a much smaller limit
        val cap = if (received == 0L) FIRST_LIMIT else LIMIT
        // Zero, negative or oversized lengths are rejected before any buffer is allocated,
        // reported as WRONG_KEY on the first frame and BROKEN after; for example, a first frame of
        // 5000 bytes exceeds 4096.
        if (size !in 1..cap) {
            throw SyncException(
                if (received == 0L) SyncException.Reason.WRONG_KEY else SyncException.Reason.BROKEN,
                "frame of $size bytes")
        }
        val sealed = ByteArray(size).also { input.readFully(it) }
        val gz = try {
            cipher(Cipher.DECRYPT_MODE, receiveKey, received++).doFinal(sealed)
        } catch (e: AEADBadTagException) {
            // the peer holds a different secret than this app
            throw SyncException(SyncException.Reason.WRONG_KEY)
        }
        return GZIPInputStream(gz.inputStream()).readBytes().toString(Charsets.UTF_8)
    }

    override fun close() = socket.close()

    companion object {
        private const val NONCE = 16
        private const val FIRST_LIMIT = 4 * 1024
        private const val LIMIT = 64 * 1024 * 1024

        private const val HANDSHAKE_TIMEOUT_MS = 15_000

        private const val SESSION_TIMEOUT_MS = 10 * 60_000

        /** Connects only once the address is known to be on the local network. */
        fun connect(host: String, port: Int, timeoutMs: Int): Socket {
            val address = InetAddress.getByName(host)
            // The name is resolved first so the locality check sees the real address, and a
            // failing check throws NOT_LOCAL before any connection attempt.
            if (!isLocalAddress(address)) throw SyncException(SyncException.Reason.NOT_LOCAL)
            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(address, port), timeoutMs)
            } catch (e: IOException) {
                // Closes the unconnected socket on failure so it is not left open, then rethrows
                // to the caller.
                socket.close()
                throw e
            }
            return socket
        }
    }
}
