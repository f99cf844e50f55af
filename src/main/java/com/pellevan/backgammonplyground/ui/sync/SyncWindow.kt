/*
 * Runs the desktop half of a phone sync as a Compose screen whose display follows a single
 * SyncStep state. An effect keyed on the retry counter finds local addresses, opens a SyncServer
 * with a fresh key, and builds an AppSyncHost and a SyncLink. It shows the encoded link as a QR
 * code, then serves one SyncSession while a watchdog runs beside it. The open server sits in an
 * AtomicReference shared by the effect, the dispose handler and the manual connect and search
 * buttons. The Match Library limit question travels from the host callback to the screen through
 * the cap state and a CompletableDeferred that one of three buttons completes.
 */
package com.pellevan.backgammonplyground.ui.sync

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.sync.AppSyncHost
import com.pellevan.backgammonplyground.data.sync.CapChoice
import com.pellevan.backgammonplyground.data.sync.SyncLink
import com.pellevan.backgammonplyground.data.sync.SyncSession
import com.pellevan.backgammonplyground.data.sync.SyncStore
import com.pellevan.backgammonplyground.data.sync.localAddresses
import com.pellevan.backgammonplyground.sync.SyncServer
import io.nayuki.qrcodegen.QrCode
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** How long to wait for the phone before giving up. */
private const val WAIT_MS = 5 * 60_000L

/**
 * The desktop side of sync. Shows a QR code carrying everything the phone needs to
 * find this computer, then serves the connection when it arrives.
 */
@Composable
fun SyncContent(app: PlyGroundApp, onClose: () -> Unit) {
    // Every stage of the effect writes this, the when block below renders it, and the catch blocks
    // read it to tell whether a failure was already reported; the watchdog writes it through the state.
    val stepState = remember { mutableStateOf<SyncStep>(SyncStep.Starting) }
    var step by stepState
    // Incrementing this restarts the LaunchedEffect keyed on it, which is how "Try again" starts
    // over with a new server and key.
    var attempt by remember { mutableStateOf(0) }
    // The pending question about the Match Library limit: (total, max) and the answer to give.
    var cap by remember { mutableStateOf<Pair<Pair<Int, Int>, CompletableDeferred<CapChoice>>?>(null) }
    // Written by the effect coroutine and read by the dispose handler and the button coroutines,
    // so an atomic reference is used; it holds null whenever no server is open.
    val server = remember { AtomicReference<SyncServer?>(null) }
    val scope = rememberCoroutineScope()

    // Closing the window shuts down a server that is still running.
    DisposableEffect(Unit) {
        // getAndSet(null) hands the server to this one close call and leaves null behind, so the
        // buttons can no longer reach it.
        onDispose { server.getAndSet(null)?.close() }
    }

    // A new attempt value cancels the previous run, whose use block then closes its server, and
    // starts this block again from the top.
    LaunchedEffect(attempt) {
        // Resets the display on a retry, replacing the Failed message shown before.
        step = SyncStep.Starting
        // Name of the connected device, once known.
        var peer = ""
        // The try spans the whole server lifetime, so any exception from lookup, serving or the
        // host ends up as a Failed step below.
        try {
            // When there is no suitable interface there is no code worth showing -
            // the phone would have nowhere to connect to.
            val addresses = withContext(Dispatchers.IO) { localAddresses() }
            // Returning here still runs the finally, which clears the server reference even though
            // none was set.
            if (addresses.isEmpty()) {
                step = SyncStep.Failed(
                    "This computer is not on a network. Connect it to the same " +
                        "network as your phone and try again.",
                )
                return@LaunchedEffect
            }

            // A new key is made on every attempt, and the same value goes to the server and into
            // the link the phone scans.
            val key = SyncLink.newKey()
            // use closes the server when the block ends, whether it ends normally, by exception or
            // by cancellation.
            SyncServer.open(key).use { open ->
                server.set(open)
                // Runs on the IO dispatcher like the address lookup, keeping it off the UI thread.
                val hostName = withContext(Dispatchers.IO) { readLocalName() }
                // The two lambdas connect the host to the screen: one suspends the sync on the
                // limit question, and the other turns each stage name into a Working step that
                // carries the peer name as it is at that moment.
                val host = AppSyncHost(
                    app.repository,
                    app.positions,
                    app.settings,
                    hostName,
                    "0.5.1 (A0.10.9)",
                    { total: Int, max: Int ->
                        val answer = CompletableDeferred<CapChoice>()
                        // Setting cap switches the Working view to the question, and await
                        // suspends the sync until a button completes the answer; the finally
                        // clears cap even on cancellation so the question does not linger.
                        cap = (total to max) to answer
                        try {
                            answer.await()
                        } finally {
                            cap = null
                        }
                    },
                    { stage -> step = SyncStep.Working(peer, stage) },
                    AppLog::i,
                )

                // Every local address goes into the link.
                val link = SyncLink(
                    addresses.map { it.ip },
                    open.port,
                    key,
                    host.deviceId(),
                    host.deviceName,
                )
                // Does anything block the port?
                val firewall = withContext(Dispatchers.IO) { firewallStatus(open) }
                step = SyncStep.Waiting(
                    link = link.encode(),
                    address = addresses.joinToString { it.ip } + " port " + open.port,
                    firewall = firewall,
                )
                // A null firewall result means no command is shown or logged.
                AppLog.i(
                    "Sync: waiting on ${addresses.map { it.ip }} port ${open.port}" +
                        if (firewall != null) ", firewall on" else "",
                )

                // The session pairs the database-backed store with the host built above.
                val exchange = SyncSession(SyncStore(app.database.sync()), host)

                // Watches whether the phone connects in time.
                val connected = CompletableDeferred<Unit>()
                // The watchdog is launched in the effect's scope and is handed the step state itself,
                // so it can report an expired code rather than a snapshot taken here.
                val watchdog = launch { watchSync(open, connected, stepState) }
                try {
                    // serve suspends until the exchange ends; its callback runs when the phone
                    // connects, recording the peer name so later stage updates carry it.
                    val result = open.serve(exchange) {
                        peer = it
                        connected.complete(Unit)
                        step = SyncStep.Working(it, "Connected")
                    }
                    step = SyncStep.Done(result)
                } finally {
                    // Cancelled on success and on failure alike, so the watchdog never outlives
                    // the served connection.
                    watchdog.cancel()
                }
            }
        } catch (e: CancellationException) {
            // Not rethrown once the sync has already been reported as failed.
            if (step !is SyncStep.Failed) throw e
        } catch (e: Exception) {
            // If step is already Failed, that earlier message is kept and the exception is neither
            // logged nor shown again.
            if (step !is SyncStep.Failed) {
                AppLog.error("Sync failed", e)
                // An exception without a message falls back to a generic text.
                step = SyncStep.Failed(e.message ?: "The sync didn't work.")
            }
        } finally {
            // Clears the reference so the connect and search buttons stop reaching a server this
            // run has finished with.
            server.set(null)
        }
    }

    // Scrolls because the Waiting view with the firewall command and the help section open can
    // exceed the window.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Reading step once into current lets the branches smart-cast it, which a delegated
        // property would not allow.
        when (val current = step) {
            SyncStep.Starting -> CircularProgressIndicator()

            is SyncStep.Waiting -> {
                Text(
                    "On your phone, open PlyGround, tap \"Sync with desktop\" on " +
                        "the main menu, and scan this code.",
                )
                QrImage(current.link, Modifier.size(300.dp))
                Text(
                    "Both must be on the same network. Nothing goes over the " +
                        "internet.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "This computer: ${current.address}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Shown only when the firewall check returned a command; SelectionContainer lets
                // the user copy it into a terminal.
                current.firewall?.let { command ->
                    Text(
                        "This computer's firewall is on. If the phone can't " +
                            "connect, run this in a terminal:",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    SelectionContainer {
                        Text(
                            text = command,
                            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                        )
                    }
                }

                // Remembered inside the Waiting branch, so help resets to hidden whenever that
                // branch leaves composition, for example on a retry.
                var help by remember { mutableStateOf(false) }
                if (!help) {
                    TextButton(onClick = { help = true }) {
                        Text("Can't scan it? Enter the address the phone shows")
                    }
                } else {
                    Text(
                        "If the phone says it is waiting, search for it, or " +
                            "type the address it shows.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    var address by remember { mutableStateOf("") }
                    var searching by remember { mutableStateOf(false) }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        OutlinedTextField(
                            value = address,
                            onValueChange = { address = it },
                            label = { Text("192.168.1.23:50133") },
                            singleLine = true,
                        )
                        // connectToAddress gets the reference rather than a server, so it uses
                        // whatever server is current when it runs; the coroutine belongs to the
                        // composable's scope.
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    connectToAddress(server, address)
                                }
                            },
                            enabled = address.isNotBlank(),
                        ) {
                            Text("Connect")
                        }
                    }
                    // searching disables the button until the search coroutine ends, and the
                    // finally resets it even when the search throws or is cancelled.
                    OutlinedButton(
                        onClick = {
                            searching = true
                            scope.launch {
                                try {
                                    searchNetwork(server)
                                } finally {
                                    searching = false
                                }
                            }
                        },
                        enabled = !searching,
                    ) {
                        Text(if (searching) "Searching…" else "Search the network")
                    }
                }
            }

            is SyncStep.Working -> {
                // While a limit question is pending, it replaces the spinner for as long as the
                // host is suspended waiting for an answer.
                val question = cap
                if (question == null) {
                    CircularProgressIndicator()
                    Text(current.stage)
                    Text(
                        "With ${current.peer}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    val (numbers, answer) = question
                    val (total, max) = numbers
                    Text(
                        text = buildString {
                            append("After this sync the Match Library here would hold ")
                            append(total)
                            append(" matches, and it keeps ")
                            append(max)
                            append('.')
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Completing the deferred resumes the host's await with this choice; for total
                    // 1200 and max 1000 the second button reads "Delete the oldest 200 here".
                    Button(onClick = { answer.complete(CapChoice.RAISE_LIMIT) }) {
                        Text("Keep all (raise the limit to $total)")
                    }
                    OutlinedButton(onClick = { answer.complete(CapChoice.DELETE_OLDEST) }) {
                        Text("Delete the oldest ${total - max} here")
                    }
                    // CANCEL is handed back to the host like the other choices; what follows is up
                    // to the host.
                    TextButton(onClick = { answer.complete(CapChoice.CANCEL) }) {
                        Text("Cancel the sync")
                    }
                }
            }

            is SyncStep.Done -> {
                Text("Sync finished", style = MaterialTheme.typography.titleMedium)
                Text("On this computer", style = MaterialTheme.typography.titleSmall)
                // Each line of the summary becomes its own Text, so multi-line summaries keep
                // their line breaks.
                current.result.summary.lines().forEach { Text(it) }
                Text(
                    "On ${current.result.peer}",
                    style = MaterialTheme.typography.titleSmall,
                )
                current.result.theirs.lines().forEach { Text(it) }
                Button(onClick = onClose) { Text("Close") }
            }

            is SyncStep.Failed -> {
                Text(current.message)
                // Incrementing attempt reruns the effect from Starting with a new key.
                Button(onClick = { attempt++ }) { Text("Try again") }
            }
        }
    }
}

/**
 * Draws the QR code square by square, surrounded by a blank border four modules wide.
 */
@Composable
private fun QrImage(text: String, modifier: Modifier) {
    // Keyed on text, so the code is encoded again only when the link changes, not on every
    // recomposition.
    val qr = remember(text) { QrCode.encodeText(text, QrCode.Ecc.MEDIUM) }
    // The white background makes the border and the light modules visible whatever the window's
    // colours are.
    Canvas(modifier.background(Color.White)) {
        val border = 4
        // The smaller side is split into qr.size plus eight modules for the border; for example, a
        // 900-pixel canvas and a 33-module code give 900 / 41, about 21.95 pixels each.
        val module = size.minDimension / (qr.size + 2 * border)
        for (y in 0 until qr.size) {
            for (x in 0 until qr.size) {
                if (qr.getModule(x, y)) {
                    // Each square is drawn half a pixel larger so neighbouring squares overlap
                    // instead of leaving hairline gaps when the module size is fractional.
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset((x + border) * module, (y + border) * module),
                        size = Size(module + 0.5f, module + 0.5f),
                    )
                }
            }
        }
    }
}
