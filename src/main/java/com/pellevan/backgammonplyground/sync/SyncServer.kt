/*
 * Defines the sync port constants and turns Windows ARP tables into a list of neighbour IPv4
 * addresses.
 */
package com.pellevan.backgammonplyground.sync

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
