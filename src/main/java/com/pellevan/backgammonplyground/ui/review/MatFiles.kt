/*
 * Turns a stored match and its games into .mat text through MatExport and writes the result to
 * disk through FileDialogs. matchFile builds one name/content pair per match. unique renames
 * repeated names. shareMany either hands a lone pair to share, or asks once for a folder and
 * passes every pair to saveToFolder. Each completed save ends with a showMessage summary, while a
 * cancelled dialog returns without one.
 */
package com.pellevan.backgammonplyground.ui.review

import com.pellevan.backgammonplyground.FileDialogs
import com.pellevan.backgammonplyground.core.GameState
import com.pellevan.backgammonplyground.core.MatExport
import com.pellevan.backgammonplyground.core.MatchRules
import com.pellevan.backgammonplyground.core.Opponent
import com.pellevan.backgammonplyground.data.GameEntity
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.showMessage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** .mat export: builds match files and saves them through the OS dialogs —
 *
 *   One file            → [share]
 *   Several files       → [shareMany] (one folder pick, every file inside it)
 */
object MatFiles {
    const val MIME = "application/octet-stream"

    /** Save one file through the OS dialog; false if the dialog was cancelled. Writes
     *  under exactly the name the dialog returned — whatever the user kept or typed. */
    fun share(name: String, content: String): Boolean {
        // A null from the dialog means the user cancelled, so returning false here skips both the
        // write and the message.
        val file = FileDialogs.save("Export $name", name) ?: return false
        // writeText replaces whatever the chosen path already held.
        file.writeText(content)
        showMessage("Saved ${file.name}.")
        return true
    }

    /** Build one match's .mat file (a single game when [only] is set) — its name
     *  (`PlyGround-dateTime-match.mat` or `PlyGround-dateTime-gameN.mat`) and content.
     *  [playerName] is the user's name in the file (falls back to "Player" when blank);
     *  [humanFirst] is whether they rolled first. */
    fun matchFile(
        match: MatchEntity,
        games: List<Pair<GameEntity, GameState>>,
        only: Pair<GameEntity, GameState>? = null,
        playerName: String = "Player",
        humanFirst: Boolean = false,
    ): Pair<String, String> {
        // When only is set, the file holds just that game; otherwise it holds every game in list
        // order.
        val base = only?.let { listOf(it) } ?: games
        val rules = MatchRules(match.length, match.useCube, match.jacoby, match.crawford)
        // The player comes first and the opponent second, the same order as the score pair built
        // below (human, then CPU).
        val names = listOf(fileName(playerName), Opponent.name(match.cpuLevel))
        val info = MatExport.Info(
            rules, names, match.startedAt, humanFirst = humanFirst)
        val content = MatExport.write(
            info,
            base.map { (game, state) ->
                MatExport.Game(game.number, listOf(game.scoreBeforeHuman, game.scoreBeforeCpu), state)
            },
        )
        // Locale.ROOT keeps the digits ASCII on any device, and the formatter uses the default
        // time zone, so a match started at 14:05 local time gives a stamp ending in 1405.
        val stamp = SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.ROOT).format(Date(match.startedAt))
        // In the single-game case base.first() is that game, so exporting game 3 ends the name in
        // game3.mat.
        val suffix = if (only == null) "match.mat" else "game${base.first().first.number}.mat"
        return "PlyGround-$stamp-$suffix" to content
    }

    /** [name] cleaned for the .mat file: colons, quotes, tabs and line breaks become spaces,
     *  runs of spaces collapse, capped at 30 characters. */
    fun fileName(name: String): String = name
        .replace(Regex("[:\"\r\n\t]"), " ")
        .replace(Regex(" +"), " ").trim().take(30).trim()
        .ifEmpty { "Player" }

    /** Make a set of export file names distinct, so a folder save never
     *  silently overwrites a match. Two matches started in the same minute
     *  would otherwise write the same `.mat` twice. */
    fun unique(files: List<Pair<String, String>>): List<Pair<String, String>> {
        // Holds the names already handed out, so only the first file with a given name keeps it
        // unchanged.
        val seen = HashSet<String>()
        // A repeat is renamed from its list index: a second "PlyGround-…-match.mat" at index 1
        // becomes "PlyGround-…-match-2.mat".
        return files.mapIndexed { i, (name, content) ->
            val deduped = if (seen.add(name)) name
            else name.removeSuffix(".mat") + "-${i + 1}.mat".also(seen::add)
            deduped to content
        }
    }

    /** Save several matches' .mat files through the OS's **folder** dialog —
     *  one pick, every file written inside it. One file falls back to the
     *  plain save dialog. */
    fun shareMany(files: List<Pair<String, String>>) {
        // A single file goes through the ordinary save dialog, so the user can still rename it.
        if (files.size == 1) { share(files[0].first, files[0].second); return }
        // Cancelling the folder pick returns with no message.
        val directory = FileDialogs.folder("Save ${files.size} matches to a folder")
            ?: return
        val saved = saveToFolder(directory, files)
        // saved can be lower than files.size, because failed writes are only left out of the count
        // and are not reported one by one.
        showMessage("Saved $saved of ${files.size} matches.")
    }

    /** Write each name→content pair into [dir]; the number written. */
    fun saveToFolder(dir: File, files: List<Pair<String, String>>): Int {
        var saved = 0
        for ((name, content) in files) {
            // runCatching makes a failed write skip only that file, and the loop carries on with
            // the rest; an existing file with the same name is replaced.
            runCatching { File(dir, name).writeText(content) }.onSuccess { saved++ }
        }
        return saved
    }

    /** Write [content] to a user-picked [file]. */
    fun save(file: File, content: String) = file.writeText(content)
}
