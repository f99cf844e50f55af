/*
 * Shared Compose pieces for the positions folder screens. FolderScaffold places a top bar, an
 * optional fixed-width side rail and a weighted content slot, and passes that slot a ready-made
 * Modifier for the caller's list. ListRow cards fill the list. FolderAction, SortChip and
 * SelectionActions supply the rail and bar controls. EmptyListText and ListLoading cover the
 * list's other states. offerUndo drives the SnackbarHostState that the caller also hands to
 * FolderScaffold, so undo prompts appear in that screen's host.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.ui.components.DesktopBar
import com.pellevan.backgammonplyground.ui.components.desktopVerticalScroll
import com.pellevan.backgammonplyground.ui.shell.BOARD_ASPECT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Both side slots are optional; when options and actions are both null the rail is not composed at
 * all and the content takes the whole width.
 */
@Composable
fun FolderScaffold(
    title: String,
    onBack: () -> Unit,
    railRight: Boolean,
    topActions: @Composable (RowScope.() -> Unit)? = null,
    snackbar: SnackbarHostState? = null,
    options: @Composable (() -> Unit)? = null,
    actions: @Composable (() -> Unit)? = null,
    content: @Composable (Modifier) -> Unit,
) {
    Scaffold(
        topBar = {
            DesktopBar(
                title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                actions = { topActions?.invoke(this) },
            )
        },
        snackbarHost = { snackbar?.let { SnackbarHost(it) } },
    ) { padding ->
        val side: @Composable () -> Unit = {
            if (options != null || actions != null) {
                // The rail is always 190dp wide and scrolls on its own, so long option lists never
                // squeeze the content.
                Column(
                    Modifier.width(190.dp).fillMaxHeight().desktopVerticalScroll()
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    options?.invoke()
                    // The divider appears only when both groups exist, so a lone group has no
                    // stray rule above or below it.
                    if (options != null && actions != null) {
                        HorizontalDivider(Modifier.padding(vertical = 6.dp))
                    }
                    actions?.invoke()
                }
            }
        }
        // The Scaffold padding keeps the row below the top bar and clear of the snackbar area.
        Row(Modifier.padding(padding).fillMaxSize()) {
            // railRight only chooses which side the same rail lands on. Content sits between the
            // two checks and takes all remaining width: in a 1000dp window with a rail it gets
            // 810dp, less its 24dp of horizontal padding.
            if (!railRight) side()
            content(Modifier.weight(1f).fillMaxHeight().padding(horizontal = 12.dp))
            if (railRight) side()
        }
    }
}

/**
 * Shared size for RowAction buttons in list rows.
 */
private val ROW_BUTTON = 40.dp

/** The "N selected / All / Done" group shown while a selection is active. */
@Composable
fun SelectionActions(
    count: Int,
    allSelected: Boolean,
    onAll: () -> Unit,
    onDone: () -> Unit,
    extra: @Composable () -> Unit,
) {
    Text("$count selected", style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(horizontal = 4.dp))
    // onAll is called for both labels, so the caller must decide whether the press selects
    // everything or clears the selection.
    FolderAction(if (allSelected) "None" else "All", onClick = onAll)
    extra()
    FolderAction("Done", Icons.Filled.Close, onClick = onDone)
}

/** A filter chip that opens a menu of [entries]. [chip] gives the label shown
 *  on the chip itself (defaults to [label]). */
@Composable
fun <T> SortChip(
    entries: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    chip: (T) -> String = label,
) {
    // Menu open state is local to each chip and survives recomposition through remember.
    var open by remember { mutableStateOf(false) }
    Box {
        // selected is fixed at false, so the chip never draws as highlighted. The current choice
        // shows only through its label and the check mark in the menu.
        FilterChip(
            selected = false,
            onClick = { open = true },
            label = { Text(chip(selected), maxLines = 1) },
            leadingIcon = { Icon(Icons.Filled.ArrowDropDown, null) },
        )
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (entry in entries) {
                DropdownMenuItem(
                    text = { Text(label(entry)) },
                    onClick = { open = false; onSelect(entry) },
                    leadingIcon = { if (entry == selected) Icon(Icons.Filled.Check, null) },
                )
            }
        }
    }
}

/** A compact chip-shaped button: optional icon (or [iconContent] in its
 *  place) followed by a one-line label. */
@Composable
fun FolderAction(
    text: String,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    iconContent: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // When both are given, iconContent takes precedence over icon.
    val leading: (@Composable () -> Unit)? = iconContent
        ?: icon?.let { { Icon(it, null, Modifier.size(AssistChipDefaults.IconSize)) } }
    // minimumInteractiveComponentSize comes before height, so the button draws 32dp tall while its
    // touch area is padded up to the minimum interactive size.
    Button(
        onClick = onClick,
        modifier = Modifier.minimumInteractiveComponentSize().height(32.dp),
        enabled = enabled,
        shape = AssistChipDefaults.shape,
        // Inverse colours; container and content are dimmed when disabled.
        colors = ButtonDefaults.buttonColors(
            containerColor = scheme.inverseSurface,
            contentColor = scheme.inverseOnSurface,
            disabledContainerColor = scheme.inverseSurface.copy(alpha = 0.25f),
            disabledContentColor = scheme.onSurface.copy(alpha = 0.45f),
        ),
        contentPadding = PaddingValues(
            start = if (leading != null) 8.dp else 12.dp,
            end = if (leading != null) 10.dp else 12.dp,
        ),
    ) {
        // Padding is 8/10dp with a leading icon and 12/12dp without. The 6dp spacer appears only
        // with an icon, so a text-only chip stays centred.
        leading?.invoke()
        if (leading != null) Spacer(Modifier.width(6.dp))
        Text(text, maxLines = 1)
    }
}

// Always treated as landscape.
@Composable fun isLandscape(): Boolean = true

/** A list row's reference board: fixed width by orientation, at a 1.38 aspect ratio. */
@Composable
fun listBoardModifier(): Modifier =
    Modifier
        .width(if (isLandscape()) 160.dp else 120.dp)
        .aspectRatio(BOARD_ASPECT)

/** The shared list row — a full-width [Card]: optional selection checkbox, the
 *  reference board, the title (+ optional [pill]) and the [lines] beside it,
 *  then a bottom strip with [footer], [trailing] and [actions] when any of
 *  them is present. Actions are shown only when not in selection mode. */
@Composable
fun ListRow(
    selected: Boolean?,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    board: @Composable (Modifier) -> Unit,
    title: String,
    pill: @Composable (() -> Unit)? = null,
    trailing: @Composable (() -> Unit)? = null,
    actions: @Composable (RowScope.() -> Unit)? = null,
    footer: @Composable (() -> Unit)? = null,
    lines: @Composable ColumnScope.() -> Unit,
) {
    // selected == null means the list is not in selection mode. true or false shows the checkbox,
    // and hides the row actions.
    val showActions = actions != null && selected == null
    // Taps and long presses both go to the card. A null onLongClick leaves long presses unhandled.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick),
    ) {
        Column(Modifier.fillMaxWidth()) {
            Box(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(8.dp)) {
                if (selected != null) {
                    // With onCheckedChange null the checkbox is display-only, and taps on it fall
                    // through to the card's onClick, which must toggle the selection.
                    Checkbox(
                        checked = selected,
                        onCheckedChange = null,
                        modifier = Modifier.align(Alignment.CenterVertically).padding(end = 6.dp),
                    )
                }
                // In landscape the board is 160dp wide and 160 / 1.38 ≈ 116dp tall, which sets the
                // row's minimum height.
                board(listBoardModifier())
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            title,
                            style = MaterialTheme.typography.titleSmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier.weight(1f),
                        )
                        // The title takes weight 1f, so the pill keeps its full width and a long
                        // title ellipsizes before it.
                        pill?.invoke()
                    }
                    lines()
                    }
                }
            }
            // The bottom strip is omitted entirely when it would be empty, so plain rows have no
            // extra bottom padding.
            if (footer != null || trailing != null || showActions) Row(
                Modifier.fillMaxWidth().padding(start = 8.dp, end = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Bottom strip: footer (weighted), trailing, then the actions.
                Box(Modifier.weight(1f).padding(bottom = 4.dp)) {
                    footer?.invoke()
                }
                trailing?.invoke()
                // showActions already implies that actions is non-null, so the !! cannot throw
                // here.
                if (showActions) Row { actions!!.invoke(this) }
            }
        }
    }
}

/** A 22dp icon on a ROW_BUTTON-sized icon button, for list rows. */
@Composable
fun RowAction(icon: ImageVector, description: String, onClick: () -> Unit) {
    // The 22dp icon sits inside a 40dp button, smaller than the usual icon button, to keep list
    // rows compact.
    IconButton(onClick = onClick, modifier = Modifier.size(ROW_BUTTON)) {
        Icon(icon, description, Modifier.size(22.dp))
    }
}

/** The empty-list line — filtered away vs genuinely empty. */
@Composable
fun EmptyListText(empty: String, filtered: Boolean, modifier: Modifier = Modifier) {
    // The filtered message takes precedence, and the caller's empty text is shown only when no
    // filter hides items.
    Text(
        if (filtered) "Nothing passes the filter." else empty,
        modifier = modifier.padding(24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** A centered spinner for a loading list. */
@Composable
fun ListLoading(modifier: Modifier) {
    // fillMaxSize is chained after the caller's modifier, so the spinner is centred within
    // whatever bounds the caller gives.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/** Shows [message] with an "Undo" action, replacing any snackbar already up,
 *  and runs [undo] if the action is pressed. */
fun offerUndo(scope: CoroutineScope, snackbar: SnackbarHostState, message: String, undo: suspend () -> Unit) {
    // The coroutine runs in the caller's scope: if that scope is cancelled, the snackbar wait and
    // any pending undo are cancelled with it.
    scope.launch {
        // showSnackbar queues behind a snackbar already showing. Dismissing the current one first
        // makes the new message appear at once, and the older call then resumes with Dismissed.
        snackbar.currentSnackbarData?.dismiss()
        val result = snackbar.showSnackbar(
            message = message,
            actionLabel = "Undo",
            duration = SnackbarDuration.Short,
        )
        // Only an Undo press runs undo. A timeout, a swipe or replacement by a later offerUndo
        // returns Dismissed and leaves the change in place.
        if (result == SnackbarResult.ActionPerformed) undo()
    }
}
