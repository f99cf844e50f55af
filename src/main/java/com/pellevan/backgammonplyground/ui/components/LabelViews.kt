/*
 * Compose controls for choosing, showing and editing string label keys. LabelFilterButton keeps
 * its own open and typing flags, reduces the caller's selection to keys it recognizes, and reports
 * every change as a whole new set through onChange; the caller holds the selection and passes it
 * back in. Its Add ID item closes the menu and opens IdDialog, whose result comes back as an ID
 * key added to that set. LabelTags draws sorted read-only tags and colors them with trendStyle.
 * LabelsDialog edits a local copy of a set and hands it over only on Done.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ChipColors
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.AutoLabel
import com.pellevan.backgammonplyground.core.Labels
import com.pellevan.backgammonplyground.core.QuizFilter

import java.util.Locale

/**
 * Filter button plus a chip that clears the filter. The menu is scrollable and lists [keys] grouped
 * by label group, the quiz filters when [quiz] is set, and ID filters when [ids] is set. The button
 * is icon-only when [compact].
 */
@Composable
fun LabelFilterButton(
    keys: List<String>,
    selected: Set<String>,
    onChange: (Set<String>) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    quiz: Boolean = false,
    /** Returns how many rows pass a filter set — shown next to the button and on each item. */
    count: ((Set<String>) -> Int)? = null,
    /** Total row count, for the "match/total" badge on the button. */
    total: Int = 0,
    /** Whether ID filters can be shown and added. */
    ids: Boolean = false,
) {
    // open shows the dropdown and typing shows IdDialog; both are remembered, so they survive
    // recomposition and start false each time this composable enters the composition.
    var open by remember { mutableStateOf(false) }
    var typing by remember { mutableStateOf(false) }
    // Quiz keys count as known only when quiz is set, so without it any quiz key in selected is
    // dropped from on.
    val quizKeys = if (quiz) QuizFilter.entries.map { it.key } else emptyList()
    val known = (keys + quizKeys).toSet()
    // on holds the selected keys that are in keys, are quiz keys, or, with ids set, are ID keys.
    // Every later check and every onChange value is built from on, so a toggle also drops unknown
    // keys from the caller's set. For example, with selected {a, x} and keys [a, b], on is {a},
    // and tapping b emits {a, b} without x.
    val on = selected.filterTo(HashSet()) { it in known || (ids && Labels.isId(it)) }
    // passing is null when no count function is given or nothing is on, and the button then falls
    // back to labels that don't show a match count.
    val passing = if (count != null && on.isNotEmpty()) count(on) else null

    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box {
            // Three layouts: compact with a count shows an icon and text, compact without a count
            // shows an icon tinted primary while filters are on, and the wide layout shows a chip.
            if (compact && passing != null) {
                // Narrow layouts: an icon plus "match of total" so the filter reads at a glance.
                TextButton(onClick = { open = true }) {
                    Icon(Icons.Default.FilterList, "Filter")
                    Text(" $passing of $total")
                }
            } else if (compact) {
                IconButton(onClick = { open = true }) {
                    Icon(
                        Icons.Default.FilterList,
                        if (on.isEmpty()) "Filter" else "Filter (${on.size} on)",
                        tint = if (on.isEmpty()) LocalContentColor.current else MaterialTheme.colorScheme.primary,
                    )
                }
            } else {
                FilterChip(
                    selected = on.isNotEmpty(),
                    onClick = { open = true },
                    label = {
                        Text(when {
                            on.isEmpty() -> "Filter"
                            // With 12 of 40 rows passing, the chip reads "12/40".
                            passing != null -> "$passing/$total"
                            else -> "Filter (${on.size})"
                        })
                    },
                    leadingIcon = { Icon(Icons.Default.FilterList, contentDescription = null) },
                )
            }
            val menuScroll = rememberScrollState()
            // Modifier.scrollbar and the menu share menuScroll, so the bar follows the menu's own
            // scroll position.
            DropdownMenu(open, { open = false }, Modifier.scrollbar(menuScroll), scrollState = menuScroll) {
                // Clear empties the set and closes the menu, while toggling items leaves the menu
                // open for more picks.
                if (on.isNotEmpty()) {
                    DropdownMenuItem(
                        text = { Text("Clear") },
                        onClick = { onChange(emptySet()); open = false },
                    )
                    HorizontalDivider()
                }
                if (ids) {
                    Text(
                        "ID#",
                        Modifier.padding(start = 16.dp, top = 8.dp, bottom = 2.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // Only IDs already on are listed, always checked, and tapping one removes it;
                    // they show no count.
                    on.filter { Labels.isId(it) }.sorted().forEach { key ->
                        DropdownMenuItem(
                            text = { Text(Labels.title(key)) },
                            onClick = { onChange(on - key) },
                            leadingIcon = { Checkbox(checked = true, onCheckedChange = null) },
                        )
                    }
                    // The menu is closed before typing is set, so the menu and IdDialog are not
                    // shown together.
                    DropdownMenuItem(
                        text = { Text("Add ID…") },
                        onClick = { open = false; typing = true },
                    )
                }
                // groupBy keeps groups in the order their first key appears in keys, and keys keep
                // their order within a group.
                keys.groupBy { Labels.group(it) }.forEach { (group, inGroup) ->
                    Text(
                        group.title,
                        Modifier.padding(start = 16.dp, top = 8.dp, bottom = 2.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // Each count is count(on + key). For a key that is off, this previews the
                    // matches after adding it. For a key already on, on + key equals on, so it
                    // shows the current match count.
                    inGroup.forEach { key ->
                        DropdownMenuItem(
                            text = {
                                Text(if (count != null) "${Labels.title(key)} (${count(on + key)})" else Labels.title(key))
                            },
                            onClick = { onChange(if (on.contains(key)) on - key else on + key) },
                            leadingIcon = { Checkbox(checked = on.contains(key), onCheckedChange = null) },
                        )
                    }
                }
                // Quiz filters are listed after all label groups, and each is stored in the set by
                // its key string.
                if (quiz) {
                    QuizFilter.entries.groupBy { it.group }.forEach { (group, inGroup) ->
                        Text(
                            group.title,
                            Modifier.padding(start = 16.dp, top = 8.dp, bottom = 2.dp),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        inGroup.forEach { key ->
                            DropdownMenuItem(
                                text = { Text(if (count != null) "${key.title} (${count(on + key.key)})" else key.title) },
                                onClick = { onChange(if (on.contains(key.key)) on - key.key else on + key.key) },
                                leadingIcon = { Checkbox(checked = on.contains(key.key), onCheckedChange = null) },
                            )
                        }
                    }
                }
            }
            // The dialog result is turned into a key with Labels.idKey and added to on, then
            // reported through onChange.
            if (typing) {
                IdDialog(
                    onDismiss = { typing = false },
                    onDone = { id ->
                        typing = false
                        onChange(on + Labels.idKey(id))
                    },
                )
            }
        }
        // The separate Clear chip appears only in the wide layout. Compact layouts rely on the
        // menu's Clear item instead.
        if (!compact && on.isNotEmpty()) {
            AssistChip(
                onClick = {
                    AppLog.i("Filter cleared (${on.size} on)")
                    onChange(emptySet())
                },
                label = { Text("Clear") },
                leadingIcon = { Icon(Icons.Default.Close, contentDescription = null) },
                colors = negativeChipColors(),
            )
        }
    }
}

/** Chip colours for actions that clear or remove something: the theme's error container. */
@Composable
fun negativeChipColors(): ChipColors = AssistChipDefaults.assistChipColors(
    containerColor = MaterialTheme.colorScheme.errorContainer,
    labelColor = MaterialTheme.colorScheme.onErrorContainer,
    leadingIconContentColor = MaterialTheme.colorScheme.onErrorContainer,
)

/** Dialog to type an ID; [onDone] receives it trimmed, without a leading "#" and upper-cased. */
@Composable
private fun IdDialog(
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    // text keeps the raw input; id is derived from it again on every recomposition.
    var text by remember { mutableStateOf("") }
    // For example, " #ab12 " becomes "AB12". Locale.ROOT keeps the upper-casing the same whatever
    // the device locale.
    val id = text.trim().removePrefix("#").uppercase(Locale.ROOT)
    // Add stays disabled while id is empty, for example when the field holds only "#" or spaces.
    // The field caps raw input at 12 characters before trimming.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onDone(id) }, enabled = id.isNotEmpty()) { Text("Add") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Filter by ID") },
        text = {
            OutlinedTextField(
                text,
                { text = it.take(12) },
                label = { Text("ID") },
                singleLine = true,
            )
        },
    )
}

/**
 * Renders [labels] as read-only tags in the app's canonical order ([Labels.sorted]), or nothing
 * when there are none. Shown as small chips (wrapping); move-trend tags are color-coded. Pass
 * [onClick] to make the whole row a tap target.
 */
@Composable
fun LabelTags(
    labels: Collection<String>,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // Returning early emits nothing, so an empty list takes no space in the parent.
    if (labels.isEmpty()) return
    FlowRow(
        if (onClick != null) modifier.clickable(onClick = onClick) else modifier,
        horizontalArrangement = Arrangement.spacedBy(ChipGapH),
        verticalArrangement = Arrangement.spacedBy(ChipGapV),
    ) {
        // Tags follow Labels.sorted, not the caller's order. Trend keys get an arrow prefix and a
        // fixed background color.
        Labels.sorted(labels).forEach { key ->
            val trend = trendStyle(key)
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = trend?.second ?: MaterialTheme.colorScheme.secondaryContainer,
            ) {
                // Trend tags use black text because their backgrounds are fixed light colors that
                // don't follow the theme. Other tags use the theme's onSecondaryContainer. The
                // font is 1.15 times labelSmall.
                Text(
                    text = (trend?.first ?: "") + Labels.title(key),
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = MaterialTheme.typography.labelSmall.fontSize * 1.15f,
                    ),
                    color = if (trend != null) Color.Black else MaterialTheme.colorScheme.onSecondaryContainer,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                )
            }
        }
    }
}

/** Arrow + color for the four auto move-trend labels (null for any other label). */
fun trendStyle(key: String): Pair<String, Color>? = when (Labels.auto(key)) {
    // IMPROVED and WELL_DONE share the same green and differ only in their glyph.
    AutoLabel.IMPROVED -> "↑ " to Color(0xFF2ECC71)
    AutoLabel.SAME -> "→ " to Color(0xFFB8BCC2)
    AutoLabel.WORSE -> "↓ " to Color(0xFFFF6B6B)
    AutoLabel.WELL_DONE -> "✓ " to Color(0xFF2ECC71)
    else -> null
}

/** Checkbox dialog to edit which labels are on. [onDone] receives the new set. */
@Composable
fun LabelsDialog(
    keys: List<String>,
    initial: Set<String>,
    onDismiss: () -> Unit,
    onDone: (Set<String>) -> Unit,
) {
    // chosen is a local copy: toggles reach the caller only through Done, and Cancel or dismiss
    // discards them. Because remember has no key, a new initial passed in while the dialog is
    // shown does not reset chosen.
    var chosen by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onDone(chosen) }) { Text("Done") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Labels") },
        text = {
            val scroll = rememberScrollState()
            Column(
                Modifier.heightIn(max = 460.dp).desktopVerticalScroll(scroll).padding(end = 8.dp),
            ) {
                // Move-trend labels are left out, so only editable labels appear here.
                keys.filterNot { Labels.isTrend(it) }.groupBy { Labels.group(it) }.forEach { (group, inGroup) ->
                    Text(
                        group.title,
                        Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // Keys are grouped by Labels.group in first-appearance order, matching the
                    // filter menu's grouping.
                    inGroup.forEach { key ->
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                // The whole row is the tap target, and each tap replaces chosen
                                // with a new set, which triggers recomposition.
                                chosen = if (chosen.contains(key)) chosen - key else chosen + key
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The checkbox's onCheckedChange is null, so it only displays state
                            // and taps fall through to the row's clickable.
                            Checkbox(chosen.contains(key), null, Modifier.padding(8.dp))
                            Text(Labels.title(key))
                        }
                    }
                }
            }
        },
    )
}
