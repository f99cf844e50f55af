/*
 * Holds fixed composable lambdas that draw the text and leading icons for the undo, done, roll,
 * double and back-to-game chips, plus arrow icons for stepping between positions. Each property is
 * built once, when the object is first used, so callers pass the same lambda instance on every
 * recomposition instead of allocating a new one. Labels and icons come in pairs, one for each
 * action. Nothing here keeps state or handles input.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardDoubleArrowUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Shared labels and icons for the move chips.
internal object ComposableSingletonsMoveChips {
    /**
     * maxLines = 1 keeps every label on a single line, so all chips stay the same height. Longer
     * text is cut off rather than wrapped.
     */
    val undoLabel: @Composable (() -> Unit) = @Composable {
        Text(text = "Undo", maxLines = 1)
    }

    val undoIcon: @Composable (() -> Unit) = @Composable {
        // The icon is sized to AssistChipDefaults.IconSize to fit a chip's icon slot. A null
        // contentDescription keeps the icon out of accessibility, so the chip is announced by its
        // label text alone.
        Icon(
            modifier = Modifier.size(AssistChipDefaults.IconSize),
            imageVector = Icons.AutoMirrored.Filled.Undo,
            contentDescription = null
        )
    }

    val doneLabel: @Composable (() -> Unit) = @Composable {
        Text(text = "Done", maxLines = 1)
    }

    val doneIcon: @Composable (() -> Unit) = @Composable {
        Icon(
            modifier = Modifier.size(AssistChipDefaults.IconSize),
            imageVector = Icons.Default.Check,
            contentDescription = null
        )
    }

    val rollLabel: @Composable (() -> Unit) = @Composable {
        Text(text = "Roll", maxLines = 1)
    }

    val rollIcon: @Composable (() -> Unit) = @Composable {
        Icon(
            modifier = Modifier.size(AssistChipDefaults.IconSize),
            imageVector = Icons.Default.Casino,
            contentDescription = null
        )
    }

    val doubleLabel: @Composable (() -> Unit) = @Composable {
        Text(text = "Double", maxLines = 1)
    }

    val doubleIcon: @Composable (() -> Unit) = @Composable {
        Icon(
            modifier = Modifier.size(AssistChipDefaults.IconSize),
            imageVector = Icons.Default.KeyboardDoubleArrowUp,
            contentDescription = null
        )
    }

    val backToGameLabel: @Composable (() -> Unit) = @Composable {
        Text(text = "Back to game", maxLines = 1)
    }

    val backToGameIcon: @Composable (() -> Unit) = @Composable {
        Icon(
            modifier = Modifier.size(AssistChipDefaults.IconSize),
            imageVector = Icons.Default.PlayArrow,
            contentDescription = null
        )
    }

    val previousPositionIcon: @Composable (() -> Unit) = @Composable {
        // These icons use the default icon size and carry a description, because no label sits
        // beside them to name the action.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, "Previous position"
        )
    }

    val nextPositionIcon: @Composable (() -> Unit) = @Composable {
        // AutoMirrored icons flip in right-to-left layouts, so this arrow and the previous one
        // follow the reading direction.
        Icon(
            Icons.AutoMirrored.Filled.ArrowForward, "Next position"
        )
    }
}
