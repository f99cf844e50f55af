/*
 * The list row of one saved position, shared by the folders, the Learned list and the sets: the
 * board, the match context as the title, the played answer with its error as a pill, the note,
 * labels and quiz record as lines. A tap goes to onRowClick, a long press to onToggle; the delete
 * action and any extra actions sit in the row's bottom strip.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.ui.board.BoardView
import com.pellevan.backgammonplyground.ui.board.DiceView
import com.pellevan.backgammonplyground.ui.board.boardColorsFor
import com.pellevan.backgammonplyground.ui.board.roller
import com.pellevan.backgammonplyground.ui.components.ErrorPill
import com.pellevan.backgammonplyground.ui.components.LabelTags
import com.pellevan.backgammonplyground.ui.components.err

/**
 * [selected] is null outside selection mode; otherwise the row shows a checkbox and hides its
 * actions.
 */
@Composable
fun PositionRow(
    p: SavedPosition,
    settings: Settings,
    selected: Boolean?,
    onToggle: () -> Unit,
    onRowClick: () -> Unit,
    onDelete: (() -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    val sp = p.position
    val (match, score, tail) = contextParts(sp)
    // The played move, else the last answer given, with its error in the settings' unit.
    val answer = p.played ?: p.answer
    val error = answer?.let { answerError(sp, p.analysis, it) }
    ListRow(
        selected = selected,
        onClick = onRowClick,
        onLongClick = onToggle,
        board = { m ->
            BoardView(
                board = sp.board,
                modifier = m,
                colors = boardColorsFor(settings),
                dice = listOfNotNull(sp.dice?.let { DiceView(0, it.highFirst) }),
                cube = sp.setup.cube,
                cubeOffered = sp.doubled,
                onRoll = sp.roller,
                mirrored = settings.mirrorBoard,
                showNumbers = false,
            )
        },
        title = (match ?: "") + (score?.joinToString("-") ?: "") + tail,
        pill = error?.let { e ->
            { ErrorPill(err(-e, settings.errorUnit), XgRules.severity(e)) }
        },
        actions = if (onDelete != null || actions != null) { {
            actions?.invoke(this)
            onDelete?.let { RowAction(Icons.Filled.Delete, "Delete", it) }
        } } else null,
    ) {
        answer?.let {
            Text((if (p.played != null) "Played: " else "Your answer: ") + answerText(sp, it), style = MaterialTheme.typography.bodySmall)
        }
        if (p.entity.note.isNotBlank()) Text(
            p.entity.note, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        if (p.entity.quizRight + p.entity.quizWrong + p.entity.quizNeutral > 0)
            Text(quizCountText(p), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        LabelTags(settings.visible(p.labels))
    }
}
