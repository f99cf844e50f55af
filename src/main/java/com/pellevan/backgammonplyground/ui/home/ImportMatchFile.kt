/*
 * Runs one match file through importFile and turns the outcome into feedback for the user. On
 * success it reloads the match list and selection, then shows a message built from the imported
 * games, the file's xg value and the skipped games. On failure it stores the exception's message,
 * or a fixed fallback, in importError.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.MatchFileRead
import com.pellevan.backgammonplyground.data.GameKey
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.showMessage
import com.pellevan.backgammonplyground.ui.components.RowSelection

import kotlin.coroutines.cancellation.CancellationException

/**
 * Imports one match file. On success the match list reloads and a message tells how many games
 * came in, whether they carry eXtreme Gammon's analysis, how many decisions still wait for
 * analysis and which games were left out; on failure the error is put into [importError].
 */
internal suspend fun importMatch(
        f: MatchFileRead,
        you: Int,
        both: Boolean,
        onImported: (List<GameKey>) -> Unit,
        app: PlyGroundApp,
        settings: State<Settings>,
        matches: MutableState<List<MatchEntity>>,
        selection: MutableState<RowSelection<Long>>,
        importError: MutableState<String?>,
) {
    // Any exception thrown by importFile, except cancellation, ends up in importError rather than
    // reaching the caller; the list reloads only after a successful import.
    runCatching { importFile(onImported, app, settings, f, you, both) }
            .onSuccess { im ->
                reload(app, matches, selection)
                // The word is plural whenever the count is not one: 1 gives "1 game", while 0 and
                // 3 give "0 games" and "3 games".
                val games = "${im.games.size} game" + if (im.games.size == 1) "" else "s"
                // Decisions across all imported games that are still pending analysis.
                val waiting = im.games.sumOf { g -> g.state.decisions.count { it.pending } }
                // A null f.xg picks the background-analysis text whatever waiting is; otherwise
                // waiting 2 yields "2 decisions without one are analyzed in the background." Each
                // skipped pair appends its own sentence with a leading space, and an empty skipped
                // list appends nothing.
                showMessage(
                        (if (f.xg == null) "Imported $games; analyzing in the background."
                        else if (waiting == 0) "Imported $games with eXtreme Gammon's analysis."
                        else
                                "Imported $games with eXtreme Gammon's analysis; " +
                                        "$waiting decision" +
                                        (if (waiting == 1) "" else "s") +
                                        " without one ${if (waiting == 1) "is" else "are"} " +
                                        "analyzed in the background.") +
                                im.skipped.joinToString("") { (n, why) ->
                                    " Game $n was left out: $why"
                                },
                )
            }
            .onFailure {
                if (it is CancellationException) throw it
                importError.value = it.message ?: "The match could not be read."
            }
}
