/*
 * Runs one library sync between two devices over a SyncChannel. The steps are a Hello handshake,
 * manifest exchange, uid pairing and renaming, planning, a wants exchange, chunked row transfer, a
 * library-limit check, applying the changes, and trading Done reports. Every step after the
 * handshake is a lockstep exchange: the side flagged as computer sends before it reads, and the
 * other side reads before it sends. State passes between the steps only through local values such
 * as the clock offset, the pairings and the plan.
 */
package com.pellevan.backgammonplyground.data.sync

import com.pellevan.backgammonplyground.data.appJson
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Reconciles two libraries over any [SyncChannel]. Owns the protocol.
 */
class SyncSession(
    private val store: SyncStore,
    private val host: SyncHost,
) {
    /**
     * peer is the other device's name, summary is what this side applied, and theirs is the report
     * the peer sent back, or an empty SyncSummary if that report never arrived.
     */
    data class Result(val peer: String, val summary: SyncSummary, val theirs: SyncSummary)

    /** Runs the whole exchange on the IO dispatcher; I/O failures surface as a
     *  [SyncException] with reason BROKEN. */
    suspend fun run(
        channel: SyncChannel,
        computer: Boolean,
        onPeer: (String) -> Unit = {},
    ): Result = withContext(Dispatchers.IO) {
        try {
            exchange(channel, computer, onPeer)
        } catch (e: CancellationException) {
            throw e
        } catch (e: SyncException) {
            // Only IOException is wrapped as BROKEN. Other exceptions, including decode errors,
            // propagate unchanged.
            throw e
        } catch (e: IOException) {
            throw SyncException(SyncException.Reason.BROKEN, "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private suspend fun exchange(
        channel: SyncChannel,
        computer: Boolean,
        onPeer: (String) -> Unit,
    ): Result {
        val start = System.currentTimeMillis()
        val hello = Hello(
            deviceId = host.deviceId(),
            name = host.deviceName,
            appVersion = host.appVersion,
            now = start,
        )
        val peer = appJson.decodeFromString<Hello>(
            if (computer) swap(computer, channel, appJson.encodeToString(hello))
            // The answering side stamps its Hello after the wait, so its clock reading is current.
            else channel.receive().also {
                channel.send(appJson.encodeToString(hello.copy(now = System.currentTimeMillis())))
            },
        )
        // Peer clock minus local clock, including transit time. For example, if the peer sent now
        // = 10_000 and it reads 9_700 here on receipt, offset is 300. The planner, apply and
        // prefs merging all get it.
        val offset = peer.now - System.currentTimeMillis()
        // The check runs after both Hellos are swapped, so each side has already answered before
        // either one rejects.
        if (peer.protocol != 1) throw SyncException(SyncException.Reason.VERSION)

        channel.trusted()
        onPeer(peer.name)
        host.log("Sync with ${peer.name} (${peer.appVersion}), clock offset $offset ms")

        host.stage("Comparing libraries…")
        val mine = store.manifest(host.prefs())
        val theirs = appJson.decodeFromString<Manifest>(swap(computer, channel, appJson.encodeToString(mine)))

        // Paired rows take their shared uid on both sides before planning.
        val pairings = SyncPlan.pairings(mine, theirs)
        // Only rows whose local uid differs from the shared uid are renamed. The map goes from
        // (kind, old uid) to the shared uid.
        val myNames = pairings.filter { it.mine != it.uid }.associate { Ref(it.kind, it.mine) to it.uid }
        val theirNames = pairings.filter { it.theirs != it.uid }.associate { Ref(it.kind, it.theirs) to it.uid }
        store.rename(myNames)
        // The original manifests stay in mine and theirs for row counts and prefs, while planning
        // uses the renamed copies.
        val mineNow = SyncPlan.renamed(mine, myNames)
        val theirsNow = SyncPlan.renamed(theirs, theirNames)

        val plan = SyncPlan.plan(
            mine = mineNow,
            theirs = theirsNow,
            offset = offset,
            paired = pairings.mapTo(HashSet()) { Ref(it.kind, it.uid) },
        )
        host.log(
            "Sync: ${mine.rows.size} rows here, ${theirs.rows.size} there, " +
                "${pairings.size} paired; to fetch ${plan.fetch.size}, delete ${plan.delete.size}, link ${plan.link.size}",
        )

        // This side sends its fetch list and gets back the peer's list, which names the rows it
        // must serve from its own store.
        val wanted = appJson.decodeFromString<Wants>(
            swap(computer, channel, appJson.encodeToString(Wants(plan.fetch))),
        )
        host.stage("Copying…")

        // Rows travel in bounded chunks; the computer sends first.
        val sending = store.rows(wanted.refs)
        // This ordering mirrors swap, so one side is always sending while the other is reading.
        val received = if (computer) {
            sendRows(channel, sending)
            receiveRows(channel)
        } else {
            val got = receiveRows(channel)
            sendRows(channel, sending)
            got
        }
        host.log("Sync: sent ${sending.size} rows, got ${received.size}")

        // Count the matches the merged library would hold: new incoming matches
        // added, planned deletions of live local matches taken away.
        val max = host.libraryMax()
        val mineMatches = mineNow.rows.filter { it.live && it.kind == "match" }.mapTo(HashSet()) { it.uid }
        val theirsNew = received.filter { it.kind == "match" && it.uid !in mineMatches }.size
        // For example, a library count of 95, plus 10 new incoming matches, minus 3 planned
        // deletions of live local matches, gives 102.
        val merged = host.libraryCount() + theirsNew -
            plan.delete.count { it.ref.kind == "match" && it.ref.uid in mineMatches }

        // Over this device's limit, ask whether to raise it or cancel, but only
        // when matches would actually be added.
        var cap: CapChoice? = null
        // A max of 0 or less means there is no limit. Without any new incoming match there is no
        // prompt, even when merged is over max.
        if (max > 0 && merged > max && received.any { it.kind == "match" && it.uid !in mineMatches }) {
            cap = host.askCap(merged, max)
            host.log("Sync: $merged matches over the limit of $max: $cap")
            if (cap == CapChoice.RAISE_LIMIT) host.setLibraryMax(merged)
        }

        // CANCEL skips apply and prefs entirely, but the Done exchange below still runs, so the
        // peer is not left waiting.
        val summary = if (cap == CapChoice.CANCEL) {
            SyncSummary(cancelled = true)
        } else {
            host.stage("Saving…")
            val count = store.apply(plan, received, offset)
            val prefs = SyncPlan.prefs(mine.prefs, theirs.prefs, offset)
            // Prefs are saved only when the merge changed them.
            if (prefs != mine.prefs) host.savePrefs(prefs)
            host.applied()
            count
        }
        host.log(
            "Sync done in ${System.currentTimeMillis() - start} ms: " +
                "added ${summary.added}, changed ${summary.changed}, removed ${summary.removed}",
        )

        // Trade reports last; a failure here is logged, not thrown.
        host.stage("Waiting for ${peer.name}…")
        val theirSummary = try {
            appJson.decodeFromString<Done>(
                swap(computer, channel, appJson.encodeToString(Done(summary))),
            ).summary
        } catch (e: Throwable) {
            // The data already moved; only the other side's report is missing.
            host.log("Sync: no report from the other end (${e.message})")
            // An empty summary stands in for the peer's report.
            SyncSummary()
        }

        return Result(peer.name, summary, theirSummary)
    }

    /**
     * The computer speaks first and then listens; the other end listens first and
     * then answers.
     */
    private fun swap(computer: Boolean, channel: SyncChannel, mine: String): String =
        if (computer) {
            channel.send(mine)
            channel.receive()
        } else {
            val theirs = channel.receive()
            channel.send(mine)
            theirs
        }

    private fun sendRows(channel: SyncChannel, rows: List<RowData>) {
        // Weigh by content, not a constant.
        var batch = ArrayList<RowData>()
        var bytes = 0
        for (row in rows) {
            batch.add(row)
            bytes += weight(row)
            // A chunk is sent once its weight passes CHUNK, so one chunk can overshoot by the
            // weight of its last row.
            if (bytes > CHUNK) {
                channel.send(appJson.encodeToString(Chunk(batch, last = false)))
                batch = ArrayList()
                bytes = 0
            }
        }
        // The final chunk is always sent, even when it is empty, because the receiver loops until
        // it sees last = true.
        channel.send(appJson.encodeToString(Chunk(batch, last = true)))
    }

    private fun weight(r: RowData): Int {
        // The weight is an estimate: 200 per row plus the lengths of its large text fields. For
        // example, a game with a 1,000-character record, a 50-character summary and no original
        // record weighs 1,250.
        var n = 200
        r.game?.let { n += it.record.length + it.summary.length + (it.originalRecord?.length ?: 0) }
        r.position?.let { n += it.analysis?.length ?: 0 }
        r.blunder?.let { n += it.record?.length ?: 0 }
        r.setPosition?.let { n += it.analysis?.length ?: 0 }
        return n
    }

    private fun receiveRows(channel: SyncChannel): List<RowData> {
        val out = ArrayList<RowData>()
        // This reads chunks in order until one is marked last, concatenating their rows.
        do {
            val chunk = appJson.decodeFromString<Chunk>(channel.receive())
            out.addAll(chunk.rows)
        } while (!chunk.last)
        return out
    }

    private companion object {
        // Weight budget of one chunk of rows.
        const val CHUNK = 2_000_000
    }
}
