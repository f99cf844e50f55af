/*
 * Parses named byte arrays as match files off the main thread and splits the results into parsed
 * reads and error messages. It then passes both, with the screen's error, batch and queue states,
 * to startImport.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState

import com.pellevan.backgammonplyground.core.MatchFileRead

import kotlin.Pair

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
