/*
 * Holds a pairing offer and turns it into and out of the QR text. encode writes the scheme with
 * version 1, the hosts, the port, the key in unpadded URL-safe Base64, the device id and the
 * URL-encoded name. parse reads that text back and returns null for anything else.
 */
package com.pellevan.backgammonplyground.data.sync

import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64

/**
 * What a pairing session offers, as carried in the QR code: where the computer is reachable, and
 * the shared secret the channel keys are derived from.
 */
data class SyncLink(
    val hosts: List<String>,
    val port: Int,
    val key: ByteArray,
    val deviceId: String,
    val name: String,
) {
    /**
     * Equality and hashing go through this text, so two links compare by key contents, since
     * ByteArray equality alone would only match the same array.
     */
    fun encode(): String = buildString {
        append("$PREFIX?h=${hosts.joinToString(",")}&p=$port")
        append("&k=").append(Base64.getUrlEncoder().withoutPadding().encodeToString(key))
        append("&id=$deviceId&n=").append(URLEncoder.encode(name, "UTF-8"))
    }

    override fun equals(other: Any?): Boolean =
        other is SyncLink && other.encode() == encode()

    override fun hashCode(): Int = encode().hashCode()

    override fun toString(): String = "SyncLink($hosts:$port, $name)"

    companion object {
        const val SCHEME = "plyground-sync"
        private const val PREFIX = "$SCHEME:1"
        private val HOST = Regex("""\d{1,3}(\.\d{1,3}){3}""")

        fun newKey(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }

        /** `null` for anything that is not this version's link: a stranger's QR is not an error. */
        fun parse(text: String): SyncLink? = try {
            if (!text.startsWith("$PREFIX?")) null else {
                val q = text.substringAfter('?').split('&')
                    .associate { it.substringBefore('=') to it.substringAfter('=') }
                val key = Base64.getUrlDecoder().decode(q.getValue("k"))
                val hosts = q.getValue("h").split(',').filter { it.matches(HOST) }
                // A key that is not 32 bytes, or no usable host, yields null rather than a link.
                if (key.size != 32 || hosts.isEmpty()) null
                else SyncLink(
                    hosts = hosts,
                    port = q.getValue("p").toInt(),
                    key = key,
                    deviceId = q.getValue("id"),
                    name = URLDecoder.decode(q["n"] ?: "", "UTF-8"),
                )
            }
        } catch (e: Throwable) {
            // Missing parameters (getValue throws), a bad port number or bad Base64 all end here
            // as null.
            null
        }
    }
}
