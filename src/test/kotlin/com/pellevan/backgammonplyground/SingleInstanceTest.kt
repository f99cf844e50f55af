/*
 * Checks the single-instance hand-off within one process: the first acquire takes the lock and
 * queues whatever argument lists arrive, a second acquire is refused, and send must deliver a list
 * to the first within ten seconds.
 */
package com.pellevan.backgammonplyground

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SingleInstanceTest {
    @Test
    fun secondLaunchHandsItsArgumentsToTheFirst() {
        val received = LinkedBlockingQueue<List<String>>()
        assertTrue(SingleInstance.acquire { received.put(it) })
        try {
            // A second launch finds the lock taken and sends its arguments to the first instead.
            assertFalse(SingleInstance.acquire { })
            // One path contains a space, so the list has to arrive with each entry intact.
            val args = listOf("/tmp/match one.mat", "XGID=-b----E-C---eE---c-e----B-:0:0:1:52:0:0:0:5:10")
            assertTrue(SingleInstance.send(args))
            assertEquals(args, received.poll(10, TimeUnit.SECONDS))
        } finally {
            // Released in finally so that a failed assertion still frees the lock.
            SingleInstance.release()
        }
    }
}
