/*
 * Stand-in for the PlyGround phone app, which can't be had here. It plays the phone's part of
 * File > Sync with phone… with the project's own phone-side code: PhoneConnect dials the
 * computer named in the pairing text and SyncSession runs as the phone, on a library of its own
 * (a database and settings file in the folder given). It syncs once, prints what changed on each
 * side and exits; run it again to sync again. The build compiles it with the tests.
 *
 *   arguments: <pairing text of the sync window's QR code> [library folder, default "phone"]
 *
 *   mvn -B -q -o test-compile exec:exec -Dexec.classpathScope=test \
 *       -Dexec.args="-classpath %classpath com.pellevan.backgammonplyground.sync.StandInPhoneKt '<pairing text>' phone"
 */
package com.pellevan.backgammonplyground.sync

import com.pellevan.backgammonplyground.data.AppDatabase
import com.pellevan.backgammonplyground.data.PositionsRepository
import com.pellevan.backgammonplyground.data.Repository
import com.pellevan.backgammonplyground.data.SettingsStore
import com.pellevan.backgammonplyground.data.sync.AppSyncHost
import com.pellevan.backgammonplyground.data.sync.CapChoice
import com.pellevan.backgammonplyground.data.sync.PhoneConnect
import com.pellevan.backgammonplyground.data.sync.SyncLink
import com.pellevan.backgammonplyground.data.sync.SyncSession
import com.pellevan.backgammonplyground.data.sync.SyncStore
import java.io.File
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    val link = SyncLink.parse(args.getOrElse(0) { "" })
        ?: error("Give the pairing text of the sync window's QR code (plyground-sync:1?h=…)")
    val dir = File(args.getOrElse(1) { "phone" }).apply { mkdirs() }
    val db = AppDatabase.create(File(dir, "plyground.db").path)
    val host = AppSyncHost(
        Repository(db),
        PositionsRepository(db),
        SettingsStore(File(dir, "settings.preferences_pb")),
        "Stand-in phone",
        "stand-in",
        { total, max -> println("The library here would hold $total matches, over $max: keeping all"); CapChoice.RAISE_LIMIT },
        { println(it) },
        { println(it) },
    )
    PhoneConnect(link, SyncSession(SyncStore(db.sync()), host), ::println).use { phone ->
        val result = phone.run(
            onWaiting = { ips -> println("The computer didn't answer; waiting for it to dial $ips port ${link.port}") },
            onPeer = { println("Syncing with $it") },
        )
        println("On this phone: " + result.summary.lines().joinToString(" "))
        println("On ${result.peer}: " + result.theirs.lines().joinToString(" "))
    }
    db.close()
}
