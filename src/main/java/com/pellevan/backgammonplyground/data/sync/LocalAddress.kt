/*
 * Plain value pairing an IP address string with an integer prefix.
 */
package com.pellevan.backgammonplyground.data.sync

data class LocalAddress(val ip: String, val prefix: Int)
