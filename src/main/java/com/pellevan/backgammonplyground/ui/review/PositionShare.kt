/*
 * Builds shareable answer sheets for a backgammon position and renders them to text, the clipboard
 * or PNG pictures. Reviewed decisions and study positions are turned into rows of candidate moves
 * or cube actions, each with its equity, its shortfall from the best row and a severity scaled by
 * the match's error factor. The rows then feed withAnalysis, which lays out the title, a captured
 * board bitmap, the rows, depth bands and a footer on one Skia surface. Separately, stack joins a
 * finished picture with a legend and a chart. All colours come from getters on the shared
 * darkPictures flag, so changing it affects only pictures drawn afterwards.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.FileDialogs
import com.pellevan.backgammonplyground.LocalApp
import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.CheckerAnalysis
import com.pellevan.backgammonplyground.core.CubeEval
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DecisionMath
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.MoveNotation
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.PositionIds
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.data.ErrorUnit
import com.pellevan.backgammonplyground.showMessage
import com.pellevan.backgammonplyground.ui.board.boardColorsFor
import com.pellevan.backgammonplyground.ui.components.ChipGapH
import com.pellevan.backgammonplyground.ui.components.ChipGapV
import com.pellevan.backgammonplyground.ui.components.LocalErrorUnit
import com.pellevan.backgammonplyground.ui.components.LocalScoreAway
import com.pellevan.backgammonplyground.ui.components.LocalShareChances
import com.pellevan.backgammonplyground.ui.components.PlayedBestBar
import com.pellevan.backgammonplyground.ui.components.eq
import com.pellevan.backgammonplyground.ui.components.err
import com.pellevan.backgammonplyground.ui.components.odds
import com.pellevan.backgammonplyground.ui.shell.Cmd
import com.pellevan.backgammonplyground.ui.shell.RegisterCommand
import com.pellevan.backgammonplyground.ui.theme.Quality
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlin.math.max
import kotlinx.coroutines.launch
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Image
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import org.jetbrains.skia.Typeface

/**
 * Copies text to the clipboard and saves pictures of a position: the title,
 * the board, the analysis lines and a small footer.
 */
object PositionShare {

    /** What a line of the answer sheet records, beyond its name and value. */
    data class Line(
        val text: String,
        val equity: Float,
        val diff: Float,
        val severity: Severity,
        val played: Boolean,
        val tag: String? = null,
        /** Win/loss odds under this play, where they are known. */
        val chances: String? = null,
        /** A note about the position rather than a move, printed unerrored. */
        val note: Boolean = false,
        /** The depth the line was evaluated at, where known. */
        val depth: String? = null,
        /** The play's five probabilities, where known. */
        val probs: List<Float>? = null,
    )

    /** The lines of a reviewed decision; none for a raccoon decision. */
    fun analysisLines(d: DecisionRecord, factor: Float): List<Line> {
        /**
         * Raccoon decisions get no sheet at all, so callers receive an empty list rather than cube
         * rows.
         */
        if (d.kind.isRaccoonDecision) return emptyList()
        /**
         * Beavers count as allowed either when the record says so or when the decision itself was
         * a beaver, so the beaver row is offered in the latter case too.
         */
        return analysisLines(
            board = d.board, player = d.player,
            checker = d.checker, cube = d.cubeEval,
            response = d.kind.isResponse,
            beavers = d.beavers || d.kind == DecisionKind.BEAVER,
            playedIndex = d.reviewIndex, playedKind = d.reviewKind,
            factor = factor,
        )
    }

    /**
     * The answer sheet from the engine's evaluations: the checker candidates
     * where there are any, otherwise the cube decision with its chances note.
     * [playedAnswer] is the answer to a played double; it marks the take or
     * pass row, which is then graded with the whole error of double and answer.
     * [alsoIndex] is a further candidate shown even outside the first rows.
     */
    fun analysisLines(
        board: Board,
        player: Int,
        checker: CheckerAnalysis?,
        cube: CubeEval?,
        response: Boolean,
        beavers: Boolean,
        playedIndex: Int?,
        playedKind: DecisionKind?,
        factor: Float,
        playedAnswer: DecisionKind? = null,
        alsoIndex: Int? = null,
    ): List<Line> {
        // Checker candidates take priority; only when there are none does the sheet fall through
        // to the cube evaluation.
        val a = checker
        if (a != null && a.candidates.isNotEmpty()) {
            // The played candidate and [alsoIndex] are shown even outside the
            // first five rows.
            val shown = (a.candidates.indices.take(5) +
                listOfNotNull(playedIndex, alsoIndex).filter {
                    // Indices below five are already in the first rows and indices past the list
                    // are dropped, so distinct and sorted leave each candidate once, in rank
                    // order. For example, with eight candidates and played index 6, the rows are
                    // 0–4 and 6.
                    it >= 5 && it < a.candidates.size
                }).distinct().sorted()
            return shown.map { i ->
                val c = a.candidates[i]
                // The best equity of the whole analysis is the reference, so row 1 normally has
                // zero diff, and a row counts as played only when playedIndex is non-null and
                // equals it.
                analysisLine(
                    factor,
                    "${i + 1}. ${MoveNotation.format(board, player, c.move)}",
                    c.equity, a.bestEquity, playedIndex != null && i == playedIndex,
                ).copy(
                    chances = chancesText(c.probs),
                    depth = Depth.of(c.plies)
                        .let { it.copy(it.component1(), it.component2(), it.component3(), false) }
                        .label(true),
                    probs = c.probs.takeIf { it.size >= 5 },
                )
            }
        }
        // With neither candidates nor a cube evaluation there is nothing to show.
        if (cube == null) return emptyList()
        val e = cube
        if (response) {
            // Beaver equity is null unless beavers apply, and then no beaver row is emitted.
            val (take, pass, beaver) = DecisionMath.responseEquities(e, beavers)
            // When there is no beaver, take stands in, so the missing row cannot raise or lower
            // the best.
            val best = maxOf(take, pass, beaver ?: take)
            // A response is read from the other side, so both the odds text and the note's
            // probabilities are swapped to match.
            val o = chancesText(e.probs, true)
            return listOfNotNull(
                analysisLine(factor, "Take", take, best, playedKind == DecisionKind.TAKE),
                analysisLine(factor, "Pass", pass, best, playedKind == DecisionKind.PASS),
                beaver?.let { analysisLine(factor, "Beaver", it, best, playedKind == DecisionKind.BEAVER) },
                o?.let { chancesNote(it, swapped(e.probs)) },
            )
        }
        // The best cube action is the better of not doubling and the doubler's equity after the
        // double, which DecisionMath works out with beavers in mind.
        val best = maxOf(e.noDouble, DecisionMath.afterDouble(e, beavers))
        val playedDouble = playedKind == DecisionKind.DOUBLE
        // With a played answer to the double, that answer marks the row;
        // otherwise the row the taker should choose.
        val take = when {
            // Without a played answer, the taker's preferred row is the one lower for the doubler;
            // a tie counts as take.
            playedDouble && playedAnswer != null -> playedAnswer == DecisionKind.TAKE
            else -> e.doubleTake <= e.doublePass
        }
        // Only one of the two double rows can be marked, since take and its negation split them.
        val lines = listOf(
            analysisLine(factor, "No double", e.noDouble, best, playedKind == DecisionKind.NO_DOUBLE),
            analysisLine(factor, "Double, take", e.doubleTake, best, playedDouble && take),
            analysisLine(factor, "Double, pass", e.doublePass, best, playedDouble && !take),
        )
        // The note is null when fewer than five probabilities exist, and listOfNotNull then drops
        // it.
        val o = chancesText(e.probs)
        val note = o?.let { chancesNote(it, e.probs) }
        // Here the played row is regraded with the combined error. For example, a double costing
        // 0.02 answered by a pass costing 0.05 gives 0.07 times factor, replacing the severity
        // that analysisLine derived from that row alone.
        if (playedDouble && playedAnswer != null) {
            val error = (DecisionMath.doubleError(e, true, beavers)
                + DecisionMath.takeError(e, playedAnswer, beavers)) * factor
            return lines.map {
                if (it.played) it.copy(severity = XgRules.severity(error)) else it
            } + listOfNotNull(note)
        }
        return lines + listOfNotNull(note)
    }

    /** A note line carrying the chances text and the probabilities. */
    private fun chancesNote(text: String, probs: List<Float>): Line = Line(
        text = "Chances: $text", equity = 0f, diff = 0f,
        severity = Severity.NONE, played = false, note = true, probs = probs, )

    /** The five probabilities seen from the facing player's side. */
    private fun swapped(probs: List<Float>): List<Float> = listOf(
        1f - probs[0], probs[3], probs[4], probs[1], probs[2])

    /**
     * The odds as "Win … · Lose …"; [swap] reads them from the other side
     * first. Null where fewer than five probabilities are given.
     */
    fun chancesText(probs: List<Float>, swap: Boolean = false): String? {
        // Five probabilities are needed because swapped reads indices 0 to 4.
        if (probs.size < 5) return null
        val q = if (swap) swapped(probs) else probs
        val (win, lose) = odds(q)
        return "Win $win · Lose $lose"
    }

    /**
     * Merges two sheets, one marking the played answer and one marking the user's, into one list
     * with tags saying which row is which.
     */
    fun marked(
        p: StudyPosition, a: PositionAnalysis, played: MyAnswer?, mine: MyAnswer?,
    ): List<Line> {
        // The error factor depends on match length, so every severity on both sheets uses the same
        // scaling.
        val factor = XgRules.errorFactor(p.setup.matchLength)
        // Each sheet gets the other answer's index as alsoIndex, so both show the same candidate
        // rows and zip pairs matching rows; the cube sheets also have the same rows.
        val playedLines = markedLines(p, a, factor, played, markedIndex(p, a, mine))
        val mineLines = markedLines(p, a, factor, mine, markedIndex(p, a, played))
        return playedLines.zip(mineLines) { x, y ->
            when {
                // A row marked on both sheets keeps the played copy, whose severity may include
                // the combined double-and-answer error.
                x.played && y.played -> x.copy(tag = "played, my answer")
                x.played -> x.copy(tag = "played")
                y.played -> y.copy(tag = "my answer")
                else -> x
            }
        }
    }

    /**
     * Matches a move by the board it produces rather than its notation, so differently written
     * forms of the same play find the same candidate.
     */
    private fun markedIndex(p: StudyPosition, a: PositionAnalysis, ans: MyAnswer?): Int? {
        val m = ans?.move ?: return null
        val target = p.board.applyMove(0, m)
        // A move absent from the candidates gives -1, turned into null so no row is marked.
        return a.checker?.candidates?.indexOfFirst { p.board.applyMove(0, it.move) == target }
            ?.takeIf { it >= 0 }
    }

    /**
     * Study positions are always seen from player 0, and a doubled position is treated as a
     * response.
     */
    private fun markedLines(
        p: StudyPosition, a: PositionAnalysis, factor: Float, ans: MyAnswer?, also: Int?,
    ): List<Line> = analysisLines(
        board = p.board, player = 0, checker = a.checker, cube = a.cube,
        response = p.doubled, beavers = p.beavers,
        playedIndex = markedIndex(p, a, ans),
        playedKind = ans?.cube, factor = factor,
        playedAnswer = ans?.expect, alsoIndex = also,
    )

    /**
     * Diff is never positive when best is the maximum. For example, best 0.30 and equity 0.25 give
     * diff -0.05 and a severity for 0.05 times factor.
     */
    private fun analysisLine(
        factor: Float, text: String, equity: Float, best: Float, played: Boolean,
    ) = Line(
        text, equity, equity - best, XgRules.severity((best - equity) * factor), played,
    )

    /**
     * Captures the board and saves it with its title and [lines] as one
     * picture; see [withAnalysis].
     */
    suspend fun analysisImage(
        capture: BoardCapture, title: String, lines: List<Line>,
        xgid: String?, unit: ErrorUnit, playedTag: String = "played",
        // The analysis named in the footer, when there are lines.
        analysisLabel: String? = null,
        // The score title's two discs. Picture-only: the plain-text sharing
        // path has no colour to draw.
        checkers: ScoreCheckers? = null,
        // Whether the chances notes and each line's odds are drawn.
        chances: Boolean = false,
    ) {
        // The board picture fixes the width, from which withAnalysis derives every other size.
        val board = capture.image().asSkiaBitmap()
        image(withAnalysis(board, title, lines, xgid, unit, playedTag, analysisLabel, checkers, chances), "analysis")
    }

    /** Stacks [top] over a colour legend and [chart], scaled to the width. */
    fun stack(top: Image, legend: List<Pair<Int, String>>, chart: Bitmap): Image {
        // All sizes follow the top image's width. For example, width 900 gives a 30 px font, 45 px
        // rows, and a legend of two entries 120 px tall.
        val w = top.width
        val font = w / 30f
        val pad = font
        val rowH = font * 1.5f
        val legendH = if (legend.isEmpty()) 0f else pad + legend.size * rowH
        // The chart is stretched or shrunk to the full width, keeping its aspect; a 450 px wide
        // chart at width 900 is drawn twice its height.
        val scale = w.toFloat() / chart.width
        val chartH = chart.height * scale
        val h = (top.height + legendH + chartH + pad).toInt()

        val surface = Surface.makeRasterN32Premul(w, h)
        val c = surface.canvas
        c.clear(background)
        c.drawImage(top, 0f, 0f)

        // Without a default family (as on Linux), the font manager's face for the default name is
        // taken, and an empty typeface only when there is none, so drawing still runs.
        val plain = FontMgr.default.matchFamilyStyle(null, FontStyle.NORMAL)
            ?: FontMgr.default.legacyMakeTypeface("", FontStyle.NORMAL) ?: Typeface.makeEmpty()
        val label = Font(plain, font)
        legend.forEachIndexed { i, (colour, text) ->
            val y = top.height + pad + i * rowH + font
            c.drawCircle(pad + font * 0.4f, y - font * 0.35f, font * 0.4f, paint(colour))
            c.drawString(text, pad + font * 1.3f, y, label, paint(ink))
        }
        c.drawImageRect(
            Image.makeFromBitmap(chart),
            Rect(0f, top.height + legendH, w.toFloat(), top.height + legendH + chartH),
        )
        // The snapshot keeps what was drawn as an immutable image.
        return surface.makeImageSnapshot()
    }

    /**
     * Puts [board] and its lines onto one tall image: the title, the board,
     * then the lines, the played one tinted and marked. [xgid] goes
     * underneath, small; [checkers] draws the title's two discs.
     */
    fun withAnalysis(
        board: Bitmap, title: String, allLines: List<Line>,
        xgid: String?, unit: ErrorUnit = ErrorUnit.EQ, playedTag: String = "played",
        analysisLabel: String? = null,
        checkers: ScoreCheckers? = null,
        chances: Boolean = false,
    ): Image {
        // Every measure is a fraction of the board width, so pictures scale with the captured
        // board.
        val w = board.width
        val pad = w / 30f
        val font = w / 30f
        val small = font * 0.7f
        val lineH = font * 1.75f
        val bandH = small * 1.7f          // the label and rule under a group
        val gap = font * 0.3f
        val top = pad + font * 1.45f
        // Notes are dropped unless chances are wanted, and the height below counts only the lines
        // that will be drawn.
        val lines = if (chances) allLines else allLines.filterNot { it.note }
        val footer = lines.isNotEmpty()
        // The footer's analysis label appears only when there are lines to credit.
        val label = analysisLabel?.takeIf { lines.isNotEmpty() }?.let { netLabel(it) }
        // Where the rows come from several depths, the last row of each depth
        // group is followed by its depth label and a rule.
        val rows = lines.filterNot { it.note }
        // Bands appear only when rows carry more than one distinct depth. For depths 4, 4, 2, the
        // second row ends the depth-4 run and the third ends the list, so both get a band.
        val grouped = if (rows.mapNotNull { it.depth }.distinct().size > 1) rows
            .filterIndexed { i, l ->
                l.depth != null && rows.getOrNull(i + 1)?.depth != l.depth
            }.toSet() else emptySet()

        // A line's block carries the odds row too; chances-carrying lines are
        // taller than a bare one. A note reads as flowing text, not a block.
        fun block(l: Line) = when {
            l.note -> font * 1.2f
            chances && l.chances != null -> font * 2.65f
            else -> lineH
        }
        // The height must match the drawing loop's advances exactly: each line's block plus gap,
        // each band, and the same trailing space added after the loop.
        val linesH = if (lines.isNotEmpty())
            pad + lines.sumOf { (block(it) + gap).toDouble() }.toFloat() +
                grouped.size * bandH + font * 0.4f
        else 0f
        // The image height is fixed before drawing, so anything drawn past it would be cut off.
        val h = (top + board.height + linesH +
            (if (footer) small * 1.6f else 0f) +
            (if (xgid != null) small * 2f else 0f) + pad / 2).toInt()

        val surface = Surface.makeRasterN32Premul(w, h)
        val c = surface.canvas
        c.clear(background)

        // Without a default family (as on Linux), the font manager's face for the default name is
        // taken, and an empty typeface only when there is none. Bold and monospace fall back to
        // the plain face when they cannot be matched.
        val sans = FontMgr.default.matchFamilyStyle(null, FontStyle.NORMAL)
            ?: FontMgr.default.legacyMakeTypeface("", FontStyle.NORMAL) ?: Typeface.makeEmpty()
        val bold = FontMgr.default.matchFamilyStyle(null, FontStyle.BOLD) ?: sans
        val mono = FontMgr.default.matchFamilyStyle("monospace", FontStyle.NORMAL) ?: sans
        val titleF = Font(bold, font)
        val bodyF = Font(sans, font)
        val noteF = Font(sans, small)
        val microF = Font(sans, small * 0.9f)
        val monoF = Font(mono, font)

        // The title baseline sits one font size below the padding, inside the space reserved by
        // top.
        drawTitle(c, title, pad, pad + font, titleF, paint(ink), checkers)
        c.drawImage(Image.makeFromBitmap(board), 0f, top)

        // Rows begin one pad below the board.
        var y = top + board.height + pad
        for (l in lines) {
            val rowH = block(l)
            // The text baseline sits a little below the block's middle, roughly centring the
            // glyphs vertically.
            val textY = y + rowH / 2 + font * 0.35f
            if (l.note) {
                // A note is flowing text, not a block: it takes the note face
                // and neither the card nor the error column nor the odds row.
                c.drawString(l.text, pad, textY, noteF, paint(inkGrey))
                y += rowH + gap
                continue
            }
            // The tint spans nearly the full width, half a pad in from each edge.
            if (l.played) {
                c.drawRect(
                    Rect(pad / 2, y, w - pad / 2, y + rowH),
                    paint(tint(Quality.color(l.severity, false).toArgb())),
                )
            }
            // With chances shown, the line's text sits above its odds row.
            val showOdds = chances && l.chances != null
            val nameY = if (showOdds) y + font * 1.15f else textY
            // The row's own tag wins over the default played tag, and the severity label follows
            // it.
            val who = if (l.played) "   (${l.tag ?: playedTag} · ${l.severity.label})" else ""
            c.drawString(
                "${l.text}$who", pad, nameY,
                if (l.played) titleF else bodyF, paint(ink),
            )
            // The equity column is right-aligned to a point left of the error column, so both
            // columns stay aligned across rows.
            string(c, eq(l.equity), w - pad - font * 5.5f, textY, monoF, paint(ink), alignRight = true)
            // Diffs within half a thousandth of zero, such as the best row, show no error figure.
            if (l.diff < -0.0005f) {
                string(c, err(l.diff, unit), w - pad, textY, monoF,
                    paint(Quality.color(l.severity, false).toArgb()), alignRight = true)
            }
            if (showOdds) {
                string(c, l.chances!!, pad + font * 1.2f, nameY + small * 1.45f, microF, paint(inkGrey))
            }
            y += rowH + gap
            // The band sits after the row's gap, and its height was counted once per grouped row.
            if (l in grouped) {
                string(c, l.depth!!, pad, y + small * 0.9f, noteF, paint(inkGrey))
                val ruleY = y + small * 1.2f
                c.drawLine(pad / 2, ruleY, w - pad / 2, ruleY, paint(inkGrey, PaintMode.STROKE, max(1f, w / 600f)))
                y += bandH
            }
        }

        // Matches the trailing space counted in linesH.
        y += font * 0.4f
        if (footer) {
            y += small * 0.1f
            // The footer's analysis label and the site name share one baseline, at opposite edges.
            label?.let { c.drawString("Analysis: $it", pad, y, noteF, paint(inkGrey)) }
            string(c, SITE, w - pad, y, noteF, paint(inkGrey), alignRight = true)
            y += small * 1.6f
        }
        if (xgid != null) {
            y += small * 0.5f
            c.drawString(xgid, pad, y, Font(mono, small), paint(inkGrey))
        }
        return surface.makeImageSnapshot()
    }

    /** A bare "PureTD" label reads as "PureTD 5L"; "PureTD 4L" stays. */
    private val PLAIN_PURETD = Regex("""^PureTD(?! 4L\b)(?=\s|,|$)""")

    /**
     * Only a bare leading PureTD gets the 5L suffix. For example, "PureTD, x" becomes "PureTD 5L,
     * x" while "PureTD 4L" is left alone.
     */
    fun netLabel(label: String): String = PLAIN_PURETD.replace(label, "PureTD 5L")

    /** The score part of a title: an unlimited game, the away scores, or the match score. */
    private fun scoreHeading(matchLength: Int, score: List<Int>, away: Boolean): String = when {
        // Match length 0 means an unlimited game, which has no score to show.
        matchLength == 0 -> "Unlimited game"
        // Away counts subtract each score from the length, so a 7-point match at 2-5 reads
        // "5-away, 2-away".
        away -> "${matchLength - score[0]}-away, ${matchLength - score[1]}-away"
        else -> "$matchLength-point match · ${score[0]}-${score[1]}"
    }

    /**
     * The parts are joined in a fixed order, because drawTitle finds the score inside this text
     * with SCORE.
     */
    fun title(p: StudyPosition, away: Boolean = false): String = buildString {
        val s = p.setup
        append(scoreHeading(s.matchLength, s.score, away))
        if (s.crawford) append(" Crawford")
        if (s.cube.value > 1) append(" · Cube ${s.cube.value}")
        p.dice?.let { append(" · Roll $it") }
        if (p.doubled) append(" · Doubled")
    }

    /**
     * Builds the same heading for a reviewed decision, using the caller's match length and with no
     * doubled marker.
     */
    fun title(d: DecisionRecord, matchLength: Int, away: Boolean = false): String = buildString {
        append(scoreHeading(matchLength, d.score, away))
        if (d.crawford) append(" Crawford")
        if (d.cube.value > 1) append(" · Cube ${d.cube.value}")
        d.dice?.let { append(" · Roll $it") }
    }

    /**
     * The score title with the two checkers drawn around the score: the
     * human's disc before it, the computer's after. Text is drawn in pieces,
     * and a title without checkers or a score match is drawn whole.
     */
    private fun drawTitle(
        c: Canvas, title: String, x: Float, y: Float, font: Font, ink: Paint, checkers: ScoreCheckers?,
    ) {
        // Without a score match, such as an unlimited game, or without disc colours, the title is
        // drawn as plain text.
        val m = SCORE.find(title)
        if (checkers == null || m == null) {
            c.drawString(title, x, y, font, ink)
            return
        }
        // Disc radius and spacing follow the font size, so the discs scale with the text.
        val r = font.size * 0.36f
        var at = x
        // Each piece is drawn at the running x position, which then advances by the piece's
        // measured width.
        fun text(t: String) { c.drawString(t, at, y, font, ink); at += font.measureTextWidth(t) }
        fun checker(colour: Int, rim: Int) {
            c.drawCircle(at + r, y - font.size * 0.35f, r, paint(colour))
            c.drawCircle(at + r, y - font.size * 0.35f, r, paint(rim, PaintMode.STROKE, font.size * 0.07f))
            at += 2 * r + font.size * 0.2f
        }
        // The lookbehind keeps "match · " out of the match, so the prefix ends just before the
        // digits. For example, "7-point match · 2-5 Crawford" draws "7-point match · ", a disc,
        // "2–5", a disc, then " Crawford".
        text(title.substring(0, m.range.first))
        checker(checkers.human, checkers.humanRim)
        // A match score is redrawn with an en dash between its numbers, while an away score is
        // rebuilt from its two away numbers.
        text(m.groupValues[1].ifEmpty { "${m.groupValues[3]}-away, ${m.groupValues[4]}-away" }
            .let { if (m.groupValues[1].isNotEmpty()) "${m.groupValues[1]}–${m.groupValues[2]}" else it })
        at += font.size * 0.2f
        checker(checkers.cpu, checkers.cpuRim)
        // Leftover text is trimmed, then given one leading space so it stays apart from the second
        // disc.
        text(title.substring(m.range.last + 1).trimStart().let { if (it.isEmpty()) it else " $it" })
    }

    /** The colours of the two discs a score title is drawn with. */
    data class ScoreCheckers(val human: Int, val humanRim: Int, val cpu: Int, val cpuRim: Int)

    /**
     * The first form needs the match score's "match · " prefix; the second matches the away
     * heading anywhere.
     */
    private val SCORE = Regex("""(?<=match · )(\d+)-(\d+)|(\d+)-away, (\d+)-away""")

    private fun string(c: Canvas, t: String, x: Float, y: Float, font: Font, paint: Paint, alignRight: Boolean = false) {
        /**
         * Right alignment subtracts the measured width, so x is the text's right edge.
         */
        val px = if (alignRight) x - font.measureTextWidth(t) else x
        c.drawString(t, px, y, font, paint)
    }

    // Pictures are light unless [darkPictures] is set.
    @Volatile
    var darkPictures = false
    /**
     * Getters read the flag on every use, so each picture takes the setting current while it is
     * drawn.
     */
    private val background: Int get() = if (darkPictures) rgb(48, 48, 48) else rgb(255, 255, 255)
    private val ink: Int get() = if (darkPictures) rgb(238, 238, 238) else rgb(34, 34, 34)
    private val inkGrey: Int get() = if (darkPictures) rgb(170, 170, 170) else rgb(102, 102, 102)

    /** An error colour lifted to a faint row tint for the played line. */
    private fun tint(argb: Int): Int {
        // Alpha is dropped; rgb restores it as fully opaque.
        val r = argb shr 16 and 0xff
        val gr = argb shr 8 and 0xff
        val b = argb and 0xff
        // Each channel moves 82% of the way toward white, or 72% toward the dark background's 48.
        // For example, a light-mode red of 200, 0, 0 becomes 245, 209, 209.
        fun mix(c: Int) = if (darkPictures) c + ((48 - c) * 0.72f).toInt()
            else c + ((255 - c) * 0.82f).toInt()
        return rgb(mix(r), mix(gr), mix(b))
    }

    /** Opaque ARGB, from components. */
    private fun rgb(r: Int, g: Int, b: Int) = (0xff shl 24) or (r shl 16) or (g shl 8) or b

    /**
     * A fresh anti-aliased Paint is made on every call, with the stroke width used only in stroke
     * mode.
     */
    private fun paint(argb: Int, mode: PaintMode = PaintMode.FILL, stroke: Float = 1f) =
        Paint().apply {
            color = argb
            isAntiAlias = true
            this.mode = mode
            strokeWidth = stroke
        }

    // ---- The site a picture's footer names.
    const val SITE = "board-pictures.example"

    // ---- Saving and copying --------------------------------------------

    fun image(image: Image, name: String) {
        // A cancelled save dialog returns null, and the method ends without a message.
        val path = FileDialogs.save("Save picture", "PlyGround-$name.png") ?: return
        // Encoding and writing share one failure path: either error shows the message and returns
        // before the saved notice.
        runCatching {
            val data = image.encodeToData(EncodedImageFormat.PNG, 100)
                ?: error("no data")
            path.writeBytes(data.bytes)
        }.onFailure { showMessage("The picture could not be made."); return }
        showMessage("Saved ${path.name}.")
    }

    fun text(text: String) {
        // The clipboard contents are set with no owner, so nothing is notified when they are
        // replaced.
        Toolkit.getDefaultToolkit().systemClipboard
            .setContents(StringSelection(text), null)
        showMessage("Copied to the clipboard.")
    }
}

/*
 * Builds the share and view controls for reviewing a past decision or a study position: chips that
 * switch the board view, placeholders that hold layout space, the board to draw, and the share
 * actions. The past-decision and study overloads of ShareCommands each derive an XGID, a title and
 * analysis lines, then hand them to the general overload. That overload reads the error unit,
 * share chances and live settings, builds a checker palette, and registers commands that either
 * copy text or launch image saves on a remembered coroutine scope. SharePositionItems does the
 * same derivation itself and exposes the actions as dropdown menu items instead of registered
 * commands.
 */
/**
 * The review's view chips: board/arrows, before/after, and the optional save and
 * deep-dive actions.
 */
@Composable
fun ReviewViewChips(
    view: ReviewView,
    hasMove: Boolean,
    onPick: (ReviewView) -> Unit,
    onSave: (() -> Unit)?,
    modifier: Modifier = Modifier,
    /** Optional deep-dive action; no chip is shown when null. */
    onDeepDive: (() -> Unit)? = null,
) {
    /** "After" needs a move to apply. */
    val after = view.after && hasMove
    // Positional arguments: chips are spaced by ChipGapH and centred horizontally, wrapped rows
    // are spaced by ChipGapV, and chips in a row are centred vertically.
    FlowRow(
        modifier,
        Arrangement.spacedBy(ChipGapH, Alignment.CenterHorizontally),
        Arrangement.spacedBy(ChipGapV),
        Alignment.CenterVertically,
    ) {
        // The label names the view the chip switches to, not the current one; withArrows flips
        // only the arrows flag.
        AssistChip(onClick = { onPick(view.withArrows(!view.arrows)) }, label = {
            Text(if (view.arrows) "Board" else "Arrows", softWrap = false, maxLines = 1)
        })
        // This uses the effective after flag, so a view whose after flag is set but which has no
        // move shows "After" here, and the chip is disabled anyway.
        AssistChip(onClick = { onPick(view.withAfter(!after)) }, enabled = hasMove, label = {
            Text(if (after) "Before" else "After", softWrap = false, maxLines = 1)
        })
        // The save chip is shown only when a save callback is given.
        if (onSave != null) {
            AssistChip(
                onClick = onSave, label = { Text("Save board") }, leadingIcon = {
                    Icon(
                        Icons.Outlined.SaveAlt, null,
                        Modifier.size(AssistChipDefaults.IconSize),
                    )
                },
            )
        }
        // The deep-dive chip is likewise shown only when its callback is non-null.
        if (onDeepDive != null) {
            AssistChip(
                onClick = onDeepDive, label = { Text("Deep dive") }, leadingIcon = {
                    Icon(
                        Icons.Outlined.Psychology, null,
                        Modifier.size(AssistChipDefaults.IconSize),
                    )
                },
            )
        }
    }
}

/**
 * Keeps [content] laid out when it is not [shown], so it still takes its room: hidden,
 * it is drawn fully transparent and without semantics.
 */
@Composable
fun KeepRoom(shown: Boolean, content: @Composable () -> Unit) {
    // Both branches compose content, so its size, and therefore the surrounding layout, stays the
    // same whether it is shown or hidden.
    if (shown) {
        content()
    } else {
        // With alpha 0 the content is still measured and placed but not visible, and the empty
        // clearAndSetSemantics block removes its semantics so accessibility services skip it.
        Box(Modifier.alpha(0f).clearAndSetSemantics {}) { content() }
    }
}

/**
 * An empty [PlayedBestBar], used as a placeholder that keeps the strip's room.
 */
@Composable
fun EmptyPlayedBestBar() {
    // It takes blank texts, null values and Severity.NONE, so only the strip's size and padding
    // are kept.
    PlayedBestBar("", null, Severity.NONE, "", null, Modifier.padding(top = 4.dp))
}

/**
 * The board to draw for one decision, as (where the checkers are, whether a move was
 * applied). Before the move, or without a move to apply, it is the decision's board.
 */
fun reviewBoard(d: DecisionRecord, view: ReviewView, candidate: Int?): Pair<Board, Boolean> {
    // In the before view, any moves are ignored and the board is returned unchanged, flagged
    // false.
    if (!view.after) return d.board to false
    // The picked candidate's move, falling back to the record's review move.
    val moved = candidate?.let { d.checker?.candidates?.getOrNull(it)?.move }
        ?: d.reviewMove
        ?: return d.board to false
    // The move is applied for the decision's own player. For example, candidate 3 with only two
    // candidates makes getOrNull return null, so reviewMove is used; if that is also null, the
    // early return yields the unchanged board.
    return d.board.applyMove(d.player, moved) to true
}

/** A fresh capture layer for exporting the board. */
@Composable
fun rememberBoardCapture() = BoardCapture(rememberGraphicsLayer())

/**
 * The share commands for a PAST decision, built from its record directly.
 */
@Composable
fun ShareCommands(d: DecisionRecord, matchLength: Int, jacoby: Boolean, title: String, capture: BoardCapture) {
    // StudyPosition.of may return null. In that case xgid is null, and both copy commands below
    // are registered disabled.
    val study = StudyPosition.of(d, matchLength, jacoby)
    // The position's doubled flag is copied into the setup before encoding, so the ID carries the
    // cube state of the position rather than the setup's own flag.
    val xgid = study?.let { PositionIds.toXgid(it.setup.copy(doubled = it.doubled)) }
    ShareCommands(
        xgid = xgid,
        title = title,
        lines = PositionShare.analysisLines(d, XgRules.errorFactor(matchLength)),
        capture = capture,
        // The checker label, else the cube label; a blank one counts as none.
        analysisLabel = (d.checker?.label ?: d.cubeEval?.label)?.takeIf { it.isNotBlank() },
    )
}

/**
 * Registers the share commands: copy the position text, copy the XGID, save the board
 * image, and save the analyzed top-five sheet (or call [noAnalysis] when there are no
 * lines). The palettes follow the live checker colours.
 */
@Composable
fun ShareCommands(
    xgid: String?,
    title: String,
    lines: List<PositionShare.Line>,
    capture: BoardCapture,
    playedTag: String = "played",
    analysisLabel: String? = null,
    noAnalysis: (() -> Unit)? = null,
) {
    // Saves are launched on this scope, which is cancelled when the composable leaves the
    // composition.
    val scope = rememberCoroutineScope()
    val unit = LocalErrorUnit.current
    val chances = LocalShareChances.current
    // Starts as null until the first settings emission, and is also null when there is no app or
    // settings. Each emission recomposes, so the palette tracks colour changes.
    val settings = LocalApp.current?.settings?.settings?.collectAsState(initial = null)?.value
    // No palette until the first settings emission (or without board colours).
    val checkers = settings?.let { s ->
        boardColorsFor(s)?.let { c ->
            PositionShare.ScoreCheckers(
                c.human.toArgb(), c.humanRim.toArgb(), c.cpu.toArgb(), c.cpuRim.toArgb(),
            )
        }
    }
    // Registered only as enabled when an XGID exists; the block still null-checks because it
    // captures the nullable value.
    RegisterCommand(Cmd.COPY_POSITION, enabled = xgid != null) {
        xgid?.let {
            PositionShare.text(PositionText.of(it, lines, analysisLabel, PositionText.PROGRAM))
        }
    }
    RegisterCommand(Cmd.COPY_XGID, enabled = xgid != null) { xgid?.let { PositionShare.text(it) } }
    // The GNU ID is read back from the same XGID, so both IDs name one position.
    RegisterCommand(Cmd.COPY_GNU_ID, enabled = xgid != null) {
        xgid?.let { PositionShare.text(PositionIds.toGnu(PositionIds.parseXgid(it))) }
    }
    // Saving the board image is always enabled, since it needs no XGID or analysis.
    RegisterCommand(Cmd.SAVE_BOARD) {
        scope.launch { shareCommandBoard(capture, title, unit, checkers) }
    }
    // Enabled when there are lines, or when there are none but a fallback exists. For example,
    // empty lines with a null noAnalysis gives a disabled command.
    RegisterCommand(Cmd.SAVE_TOP5, enabled = lines.isNotEmpty() || noAnalysis != null) {
        if (lines.isEmpty()) {
            noAnalysis?.invoke()
        } else {
            scope.launch {
                shareCommandAnalysis(capture, title, lines, xgid, unit, playedTag, analysisLabel, checkers, chances)
            }
        }
    }
}

/**
 * The share commands for a STUDY position; [analysis] is null when the position is not
 * analyzed.
 */
@Composable
fun ShareCommands(
    p: StudyPosition,
    analysis: PositionAnalysis?,
    answerIndex: Int?,
    answerCube: DecisionKind?,
    capture: BoardCapture,
    /** Called by the top-five command when there are no analysis lines. */
    noAnalysis: (() -> Unit)? = null,
) {
    // Here the XGID is always non-null, so both copy commands are enabled even without analysis.
    ShareCommands(
        xgid = PositionIds.toXgid(p.setup.copy(doubled = p.doubled)),
        title = PositionShare.title(p, LocalScoreAway.current),
        lines = analysis?.let {
            // Lines are computed only when analysis exists. Otherwise the list is empty, and the
            // top-five command falls back to noAnalysis.
            PositionShare.analysisLines(
                p.board, 0, it.checker, it.cube, p.doubled, p.beavers,
                answerIndex, answerCube, XgRules.errorFactor(p.setup.matchLength),
            )
        } ?: emptyList(),
        capture = capture,
        analysisLabel = analysis?.shownLabel?.takeIf { it.isNotBlank() },
        playedTag = "you",
        noAnalysis = noAnalysis,
    )
}

/**
 * Share menu items for a study position: copy the position text, copy the XGID, save the
 * board image and save the analyzed sheet. Each item calls [onDone] first.
 */
@Composable
fun SharePositionItems(
    p: StudyPosition,
    analysis: PositionAnalysis?,
    answerIndex: Int?,
    answerCube: DecisionKind?,
    capture: BoardCapture,
    onDone: () -> Unit,
) {
    // The same values as the general ShareCommands are derived here, because menu items do not go
    // through the command registry.
    val scope = rememberCoroutineScope()
    val unit = LocalErrorUnit.current
    val chances = LocalShareChances.current
    val away = LocalScoreAway.current
    val lines = analysis?.let {
        PositionShare.analysisLines(
            p.board, 0, it.checker, it.cube, p.doubled, p.beavers, answerIndex, answerCube,
            XgRules.errorFactor(p.setup.matchLength),
        )
    } ?: emptyList()
    // A blank label counts as none.
    val label = analysis?.shownLabel?.takeIf { it.isNotBlank() }
    // The doubled flag is folded into the setup exactly as in the study overload of ShareCommands,
    // so both paths produce the same ID.
    val xgid = PositionIds.toXgid(p.setup.copy(doubled = p.doubled))
    val title = PositionShare.title(p, away)
    // The palette is null until settings arrive, matching the command path.
    val settings = LocalApp.current?.settings?.settings?.collectAsState(initial = null)?.value
    val checkers = settings?.let { s ->
        boardColorsFor(s)?.let { c ->
            PositionShare.ScoreCheckers(
                c.human.toArgb(), c.humanRim.toArgb(), c.cpu.toArgb(), c.cpuRim.toArgb(),
            )
        }
    }
    // onDone runs before the copy in every item, so the caller's callback always precedes the
    // action.
    DropdownMenuItem(
        text = { Text("Copy position") },
        onClick = {
            onDone()
            PositionShare.text(PositionText.of(xgid, lines, label, PositionText.PROGRAM))
        },
    )
    DropdownMenuItem(
        text = { Text("Copy XGID") },
        onClick = { onDone(); PositionShare.text(xgid) },
    )
    // The save runs after onDone, on the menu's own scope.
    DropdownMenuItem(
        text = { Text("Save board image") },
        onClick = { onDone(); scope.launch { shareCommandBoard(capture, title, unit, checkers) } },
    )
    // Unlike the command path, there is no noAnalysis fallback here; with no lines the item is
    // simply disabled.
    DropdownMenuItem(
        text = { Text("Save analyzed paper") },
        // Disabled when there are no analysis lines.
        enabled = lines.isNotEmpty(),
        onClick = {
            onDone()
            scope.launch {
                // The played tag is fixed to "you", unlike the command path, which receives one from
                // ShareCommands.
                sharePositionAnalysis(capture, title, lines, xgid, unit, label, checkers, chances)
            }
        },
    )
}
