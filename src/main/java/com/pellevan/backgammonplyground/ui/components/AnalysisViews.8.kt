/*
 * Composables for analysis views: a divider row that marks where results fall back to a shallower
 * depth, and a chip that pairs a CheckerIcon with a label. Both use the small label style in
 * onSurfaceVariant colour.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.core.Depth

/** Divider row labelled "Only n-ply below this line", n being the plies of the plain depth. */
@Composable
private fun ShallowerBelow(depth: Depth) {
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 12dp stub puts the label near the start of the row rather than centring it.
        HorizontalDivider(Modifier.width(12.dp))
        // With depth.plain.plies = 2 this reads " Only 2-ply below this line ". The padding spaces
        // keep the text off both dividers.
        Text(
            " Only ${depth.plain.plies}-ply below this line ",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
        // weight(1f) gives this divider all remaining width, so the line reaches the row's end
        // whatever the label length.
        HorizontalDivider(Modifier.weight(1f))
    }
}

/**
 * Shows CheckerIcon with the given fill and rim colours, followed by the text.
 */
@Composable
private fun OddsChip(color: Color, rim: Color, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CheckerIcon(color, rim = rim)
        // The leading space keeps the text from touching the icon.
        Text(" $text", color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall)
    }
}
