/*
 * Builds the deep dive colour settings screen: chips choose the grid fill and the palette, a row
 * of circles shows the six slot colours, and a dialog edits one slot when the palette is Custom.
 * Every change goes through update as a copy of Settings, so the screen always redraws from the
 * settings it is handed. The colours in use are worked out once per composition from the palette
 * and the custom string. The chip previews, the Custom seed, the slot circles and the dialog all
 * read that same value. The dialog is open only while a slot index is held in local state.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.data.DivePalette
import com.pellevan.backgammonplyground.data.GridFill
import com.pellevan.backgammonplyground.data.Settings

/** The slot names for the editor/dialog, parallel to [DiveColours.all]. */
private val SlotNames = listOf(
    "Play 1", "Play 2", "Play 3", "Play 4", "Too good", "Double",
)

/** The swatches offered in the custom-colour dialog. */
private val PickerColours: List<Color> = listOf(
    0xFF000000, 0xFFE69F00, 0xFF56B4E9, 0xFF009E73,
    0xFFF0E442, 0xFF0072B2, 0xFFD55E00, 0xFFCC79A7,
    0xFF4477AA, 0xFFEE6677, 0xFF228833, 0xFFCCBB44,
    0xFF66CCEE, 0xFFAA3377, 0xFFBBBBBB, 0xFFFFFFFF,
    0xFF1E88E5, 0xFFF4511E, 0xFF8E24AA, 0xFF00897B,
    0xFF43A047, 0xFFFFBE26, 0xFF882255, 0xFF117733,
    0xFF332288, 0xFF88CCEE, 0xFFDDCC77, 0xFFAA4499,
    0xFFCC3311, 0xFF009988, 0xFFEE7733, 0xFF777777,
).map { Color(it) }

/**
 * Deep dive colour settings: the grid fill, the palette and the six slot colours
 * it provides, which can be edited when the palette is Custom.
 */
@Composable
fun DiveColourSettings(s: Settings, update: (kotlin.Function1<Settings, Settings>) -> Unit) {
    // Resolved once per composition and captured by the click lambdas below, so they act on the
    // colours shown when the click happened.
    val colours = DiveColours.of(s.deepDivePalette, s.deepDiveCustomColours)

    Text("Grid fill (Colour)", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium)
    // The chips come from GridFill.entries, so a new fill value gets a chip with no change here;
    // only note() must learn it.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        GridFill.entries.forEach { f ->
            FilterChip(
                selected = s.deepDiveGridFill == f,
                onClick = {
                    AppLog.i("Deep dive settings: grid fill ${f.name}")
                    update { it.copy(deepDiveGridFill = f) }
                },
                label = { Text(f.label) },
                leadingIcon = { FillPreview(f, colours) },
            )
        }
    }
    // note() covers every fill, and each note describes the fill that is selected now.
    Text(
        note(s.deepDiveGridFill),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Only the non-solid fills split a square, so this cube-grid explanation is left out for
    // SOLID.
    if (s.deepDiveGridFill != GridFill.SOLID) {
        Text(
            "On cube grids the verdict fills the square and the nearest other action " +
                "(the one that would win if the closest decision turned over) gets a part " +
                "as big as it is close.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    Text(
        "Colours", Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
    // Palette chips work like the fill chips, but choosing Custom may also seed the custom colour
    // string.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        DivePalette.entries.forEach { p ->
            FilterChip(
                selected = s.deepDivePalette == p,
                onClick = {
                    AppLog.i("Deep dive settings: palette ${p.name}")
                    update {
                        // The captured colours are the ones of the palette on screen before this
                        // click. A blank custom string is filled from them, while an existing
                        // custom string is kept as it is. So going back to Custom restores earlier
                        // edits rather than overwriting them.
                        it.copy(
                            deepDivePalette = p,
                            // Switching to Custom starts from the viewed palette so nothing jumps.
                            deepDiveCustomColours =
                                if (p == DivePalette.CUSTOM && it.deepDiveCustomColours.isBlank())
                                    DiveColours.encode(colours.all)
                                else it.deepDiveCustomColours,
                        )
                    }
                },
                label = { Text(p.label) },
            )
        }
    }
    // Each palette carries its own explanatory note, and the note of the selected palette is
    // shown.
    Text(
        s.deepDivePalette.note,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    // The slots themselves, always showing the colours in use.
    val editing = remember { mutableStateOf<Int?>(null) }
    // The slot order follows colours.all, and SlotNames[k] labels slot k, so both lists must keep
    // the same order.
    FlowRow(
        Modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        colours.all.forEachIndexed { k, c ->
            val custom = s.deepDivePalette == DivePalette.CUSTOM
            // Only in Custom mode does a slot become clickable. Clicking records its index in
            // editing, which opens the dialog further down.
            Column(
                Modifier.then(if (custom) Modifier.clickable { editing.value = k } else Modifier),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A 1 dp outline keeps a swatch visible even when its colour matches the
                // background.
                Box(
                    Modifier.size(32.dp)
                        .background(c, CircleShape)
                        .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                )
                Text(SlotNames[k], style = MaterialTheme.typography.labelSmall)
            }
        }
    }
    // This hint shows under the same condition that makes the slots clickable.
    if (s.deepDivePalette == DivePalette.CUSTOM) {
        Text(
            "Click a colour to change it.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // A fixed legend that explains what each slot name stands for.
    Text(
        "Play 1 to 4 are the followed plays and the cube actions (no double, take, pass, " +
            "beaver); Too good is the cube grid's \"too good to double\"; Double is the cube's " +
            "Double, as against No double. The red-green and blue-yellow sets are suggestions " +
            "picked to differ in lightness as well as hue; if they do not suit you, use Custom.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    // The dialog exists only while a slot index is set, so its remembered hex text starts again
    // from that slot's colour each time it opens. On a pick, the whole six-colour list is copied,
    // slot k is replaced and the list is re-encoded. The log masks off alpha, so an ARGB of
    // FF123456 logs as 123456.
    editing.value?.let { k ->
        ColourDialog(
            title = SlotNames[k],
            current = colours.all[k],
            onDismiss = { editing.value = null },
            onPick = { picked ->
                editing.value = null
                val next = colours.all.toMutableList().also { it[k] = picked }
                AppLog.i("Deep dive settings: custom colour ${SlotNames[k]} ${"%06X".format(picked.toArgb() and 0xFFFFFF)}")
                update { it.copy(deepDiveCustomColours = DiveColours.encode(next)) }
            },
        )
    }
}

/** A small preview of a grid fill. */
@Composable
private fun FillPreview(f: GridFill, colours: DiveColours) {
    // Keyed only on f, because the parts hold geometry and slot indices, not colours. A palette
    // change then recolours the preview at draw time without recomputing the layout. The sample
    // entries are fixed, so the preview's shape depends only on the fill.
    val parts = remember(f) {
        gridParts(
            f, listOf(GridEntry(0, 0.0f), GridEntry(1, 0.008f), GridEntry(2, 0.014f), GridEntry(3, 0.03f)),
            0.02f, false, 1.75f,
        )
    }
    // Drawn first, so the part of the chip icon that no block covers shows as a faint tint of the
    // theme's text colour.
    val empty = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f)
    Canvas(
        Modifier.size(width = 28.dp, height = 16.dp).clip(RoundedCornerShape(3.dp))
    ) {
        drawRect(empty)
        // Part positions and sizes are fractions of the canvas and are scaled by its pixel size
        // here. For example, x = 0.5 with w = 0.25 covers the third quarter of the width.
        parts.parts.forEach { p ->
            drawRect(
                colours.plays[p.slot],
                topLeft = Offset(p.x * size.width, p.y * size.height),
                size = Size(p.w * size.width, p.h * size.height),
            )
        }
    }
}

/** One colour, chosen from [PickerColours] or typed as hex. */
@Composable
private fun ColourDialog(
    title: String,
    current: Color,
    onDismiss: () -> Unit,
    onPick: (Color) -> Unit,
) {
    // Starts as six upper-case hex digits of the current colour with alpha dropped. The dialog
    // keeps only RGB and treats every result as opaque.
    var hex by remember { mutableStateOf("%06X".format(current.toArgb() and 0xFFFFFF)) }
    // The text is trimmed and a leading # is removed, then exactly six characters must parse as
    // hex. The parsed value is OR-ed with an opaque alpha, so "#1a2b3c" becomes FF1A2B3C. Anything
    // else, such as "12345", gives null.
    val typed = hex.trim().removePrefix("#")
        .let { h -> if (h.length == 6) h.toLongOrNull(16)?.let { Color((it or 0xFF000000L).toInt()) } else null }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A swatch is ringed when it equals the typed colour, or the slot's current
                    // colour while the text does not parse.
                    PickerColours.forEach { c ->
                        val picked = c == (typed ?: current)
                        // Tapping a swatch only rewrites the hex text, which then drives typed.
                        // Nothing is stored until OK.
                        Box(
                            Modifier.size(36.dp)
                                .background(c, CircleShape)
                                .border(
                                    if (picked) 3.dp else 1.dp,
                                    if (picked) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.outline,
                                    CircleShape,
                                )
                                .clickable { hex = "%06X".format(c.toArgb() and 0xFFFFFF) }
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Input is cut to seven characters, room for a # plus six digits. Longer text
                    // could never parse anyway.
                    OutlinedTextField(
                        value = hex,
                        onValueChange = { hex = it.take(7) },
                        label = { Text("Hex") },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                    )
                    Spacer(Modifier.width(10.dp))
                    // Previews the typed colour and falls back to the current colour while the
                    // text is incomplete or invalid.
                    Box(
                        Modifier.size(width = 48.dp, height = 36.dp)
                            .background(typed ?: current, RoundedCornerShape(6.dp))
                            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(6.dp))
                    )
                }
                // Gives a little room between the hex row and the dialog buttons.
                Spacer(Modifier.height(2.dp))
            }
        },
        confirmButton = {
            TextButton(
                enabled = typed != null,
                onClick = { typed?.let(onPick) },
            ) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * The when is exhaustive over GridFill, so adding a fill value stops this from compiling until the
 * new fill is given a note.
 */
private fun note(f: GridFill): String = when (f) {
    GridFill.SOLID ->
        "The colour of the best followed play fills the square; grey when the best play " +
            "is not one you follow."
    GridFill.FIXED_BARS ->
        "A column for every followed play, a bar as high as the play is close to the best. " +
            "A grey background: another play is best, so the bars are shorter."
    GridFill.BARS ->
        "Only the plays within the close limit get a column; the more plays are close, " +
            "the narrower the bars. A grey background: another play is best."
    GridFill.BLOCKS ->
        "Blocks that fill the square, as big as the plays are close; the best at the " +
            "top left. A grey block: a play you do not follow is best."
}
