/*
 * Serializable handshake record: protocol number (default 1), device id, name, app version and
 * clock.
 */
package com.pellevan.backgammonplyground.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class Hello(
    val protocol: Int = 1,
    val deviceId: String,
    val name: String,
    val appVersion: String,
    val now: Long,
)
