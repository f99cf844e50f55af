/*
 * Turns a picked file's bytes into a parsed match, with .xg analysis when the file has it, and
 * supports importing several files at once. It finds the player names shared by all files and
 * builds the message shown after the import. read wraps any parse failure in a Result, so callers
 * can collect the successes and the failed names separately before passing both to summary.
 */
package com.pellevan.backgammonplyground.core

/** One imported file with its parsed match and, for .xg, the per-decision results. */
class MatchFileRead(
    val name: String,
    val match: MatImport.ParsedMatch,
    val xg: XgImport.Parsed?,
) {
    companion object {
        /** Reads one picked file, dispatching on its content rather than its name. */
        fun read(name: String, bytes: ByteArray): Result<MatchFileRead> = runCatching {
            // The .xg format is recognised from the bytes themselves. Anything else is decoded as
            // UTF-8 text for the .mat parser.
            if (XgImport.isXg(bytes)) {
                val parsed = XgImport.parse(bytes)
                MatchFileRead(name, parsed.match, parsed)
            } else {
                MatchFileRead(name, MatImport.parse(bytes.decodeToString()), null)
            }
        }

        /** Player names common to every file, in the first file's order and without duplicates. */
        fun commonNames(files: List<MatchFileRead>): List<String> {
            // This guard is needed because first() throws on an empty list.
            if (files.isEmpty()) return emptyList()
            // Starts from the first file's names as a set and intersects it with each later file's
            // set.
            val shared = files.drop(1)
                .fold(files.first().match.names.toSet()) { acc, f -> acc intersect f.match.names.toSet() }
            // Keep the first file's order, dropping repeated names.
            return files.first().match.names.filter { it in shared }.distinct()
        }

        /** Result message after an import: totals, the games left out per file and the files that failed. */
        fun summary(
            done: List<Pair<MatchFileRead, MatImport.ImportedMatch>>,
            failed: List<String>,
        ): String = buildString {
            val games = done.sumOf { (_, im) -> im.games.size }
            val total = done.size + failed.size
            // With 2 done and 1 failed this reads "Imported 2 of 3 matches"; with none failed it
            // reads "Imported 2 matches".
            append("Imported ").append(if (failed.isEmpty()) "" else "${done.size} of ").append(total)
                .append(" match").append(if (total == 1) "" else "es")
            append(", $games game").append(if (games == 1) "" else "s").append(".")
            val xg = done.count { it.first.xg != null }
            // The analysis sentence is skipped when nothing was imported. Otherwise, xg equal to
            // done.size means every imported match came from an .xg file.
            if (done.isNotEmpty()) append(
                when (xg) {
                    0 -> " They are analyzed in the background."
                    done.size -> " They come with eXtreme Gammon's analysis; decisions without one are analyzed in the background."
                    else -> " Those from .xg files come with eXtreme Gammon's analysis; the rest, and decisions without one, are analyzed in the background."
                },
            )
            done.forEach { (f, im) ->
                im.skipped.forEach { (n, why) -> append("\n").append(f.name).append(": game ").append(n).append(" was left out: ").append(why) }
            }
            if (failed.isNotEmpty()) append("\n\nNot imported:\n").append(failed.joinToString("\n"))
        }
    }
}
