/*
 * Parses named byte arrays as match files off the main thread and splits the results into parsed
 * reads and error messages. It then passes both, with the screen's error, batch and queue states,
 * to startImport.
 *
 * Runs each file through importFile in list order and keeps going after failures. It then reloads
 * the match list and selection once and stores a single summary in importDone, which
 * MatchFileRead.summary builds from the successes and the failure lines.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.MatImport
import com.pellevan.backgammonplyground.core.MatchFileRead
import com.pellevan.backgammonplyground.data.GameKey
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.ui.components.RowSelection

import kotlin.Pair
import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the chosen files on the default dispatcher, then hands the successes and the
 * error messages to the import.
 */
class ImportMatchFiles(
    private val files: List<Pair<String, ByteArray>>,
    private val importError: MutableState<String?>,
    private val batch: MutableState<List<MatchFileRead>>,
    private val queue: MutableState<List<MatchFileRead>>
) {
    suspend operator fun invoke() {
        // Failures are rewrapped so their message names the file.
        val read = withContext(Dispatchers.Default) {
            // Each file yields its own Result, so one bad file does not stop the others, and the
            // results keep the input order.
            files.map { (name, bytes) ->
                MatchFileRead.read(name, bytes).recoverCatching {
                    // Throwing inside recoverCatching leaves a failure. For example, a file named
                    // a.mat that fails with no message gives "a.mat: The file could not be read."
                    throw IllegalStateException(
                        "$name: ${it.message ?: "The file could not be read."}"
                    )
                }
            }
        }
        val successes = read.mapNotNull { it.getOrNull() }
        val messages = read.mapNotNull { it.exceptionOrNull()?.message }
        startImport(importError, batch, queue, successes, messages)
    }
}

/**
 * Imports a batch of match files. In each file the player is found by [name] among the match's
 * names, not by position. Successes and failures are collected, the match list reloads once,
 * and a single summary is put into [importDone].
 */
internal suspend fun importMatches(
        files: List<MatchFileRead>,
        name: String,
        both: Boolean,
        onImported: (List<GameKey>) -> Unit,
        app: PlyGroundApp,
        settings: State<Settings>,
        matches: MutableState<List<MatchEntity>>,
        selection: MutableState<RowSelection<Long>>,
        importDone: MutableState<String?>,
) {
    // What was imported, and why the rest was not.
    val done = mutableListOf<Pair<MatchFileRead, MatImport.ImportedMatch>>()
    // Holds one line per failed file, in the form "fileName: message".
    val failed = mutableListOf<String>()
    // indexOf returns the first position of name, or -1 when the match has no such name; that
    // value is passed on unchanged as the player index.
    files.forEach { f ->
        runCatching { importFile(onImported, app, settings, f, f.match.names.indexOf(name), both) }
                .onSuccess { done += f to it }
                .onFailure {
                    if (it is CancellationException) throw it
                    failed += f.name + ": " + (it.message ?: "The match could not be read.")
                }
    }
    // Runs even when every file failed or files is empty, so the list is refreshed exactly once
    // per batch.
    reload(app, matches, selection)
    // One summary for the whole batch.
    importDone.value = MatchFileRead.summary(done, failed)
}
