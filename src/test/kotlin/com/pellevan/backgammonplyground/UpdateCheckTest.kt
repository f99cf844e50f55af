/*
 * Runs the update check against a small HTTP server on loopback that answers one path with a fixed
 * JSON body. One test expects the feed file under stubs/update-feed to report a newer version. The
 * other expects the app's own version to count as up to date, and a port with no listener to give
 * Failed.
 */
package com.pellevan.backgammonplyground

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class UpdateCheckTest {

    /** Serves [body] on loopback while [block] runs, and hands it the feed's address. */
    private fun <T> serving(body: String, block: (String) -> T): T {
        // Port 0 lets the system pick a free port, and the URL handed to the block reads that port
        // back from the started server.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/desktop.json") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            return block("http://127.0.0.1:${server.address.port}/desktop.json")
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun newerVersionInTheStandInFeedIsAvailable() {
        val result = serving(File("stubs/update-feed/desktop.json").readText()) { UpdateCheck.check(it) }
        val available = assertIs<UpdateCheck.Result.Available>(result)
        assertEquals("0.6.0", available.latest.version)
    }

    @Test
    fun sameVersionIsUpToDateAndNoAnswerFails() {
        // Only the part of the build's version name before the first space is served, so the feed
        // matches the running version exactly.
        val same = BuildConfig.VERSION_NAME.substringBefore(' ')
        val result = serving("""{"version":"$same","url":"http://127.0.0.1/"}""") { UpdateCheck.check(it) }
        assertIs<UpdateCheck.Result.UpToDate>(result)
        // Binding a socket and closing it at once yields a loopback port that nothing listens on,
        // so the check gets no answer.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        assertIs<UpdateCheck.Result.Failed>(UpdateCheck.check("http://127.0.0.1:$closedPort/desktop.json"))
    }
}
