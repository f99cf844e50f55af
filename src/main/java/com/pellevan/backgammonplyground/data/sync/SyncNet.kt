/*
 * Lists this device's private IPv4 addresses on physical interfaces and derives keys by an
 * HMAC-SHA256 extract-then-expand scheme, with hkdf building on the private hmac helper.
 */
package com.pellevan.backgammonplyground.data.sync

import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

fun isLocalAddress(a: InetAddress): Boolean = a is Inet4Address &&
    (a.isSiteLocalAddress || a.isLinkLocalAddress || a.isLoopbackAddress)

fun localAddresses(): List<LocalAddress> {
    // Skip container, VM, VPN and tunnel interfaces.
    val virtual = Regex("^(docker|br-|veth|virbr|vnet|vbox|vmnet|tun|tap|wg|tailscale|zt|ppp|rmnet|ccmni).*")
    // An interface whose status query throws is dropped rather than failing the whole listing.
    return Collections.list(NetworkInterface.getNetworkInterfaces())
        .filter { iface ->
            runCatching { iface.isUp && !iface.isLoopback && !virtual.matches(iface.name) }.getOrDefault(false)
        }
        .flatMap { it.interfaceAddresses }.mapNotNull { a ->
        val ip = a.address as? Inet4Address ?: return@mapNotNull null
        if (isLocalAddress(ip)) LocalAddress(ip.hostAddress ?: "", a.networkPrefixLength.toInt()) else null
    }.sortedBy { it.ip.startsWith("169.254.") } // link-local (169.254.x) addresses last
}

fun hkdf(key: ByteArray, salt: ByteArray, info: String, length: Int = 32): ByteArray {
    // The extract step keys HMAC with the salt over the input key, giving the pseudorandom key
    // prk.
    val prk = hmac(salt, key); val out = ByteArrayOutputStream(); var t = byteArrayOf(); var i = 1
    // Each block is HMAC(prk, previous block + info + one-byte counter starting at 1); for length
    // 40, two 32-byte blocks are made.
    while (out.size() < length) { t = hmac(prk, t + info.toByteArray() + i.toByte()); out.write(t); i++ }
    // The 64 bytes from that example are cut to the first 40.
    return out.toByteArray().copyOf(length)
}

private fun hmac(k: ByteArray, data: ByteArray): ByteArray =
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(k, "HmacSHA256")) }.doFinal(data)
