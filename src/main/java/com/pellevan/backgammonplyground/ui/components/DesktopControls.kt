/*
 * Shared desktop chrome that the app's screens assemble into a window: a top bar with leading
 * icon, title and trailing actions, compact tool buttons, a tab strip, panel titles and padded
 * panel surfaces. Everything reads its colors and type from `MaterialTheme`, so these pieces
 * follow whatever theme wraps them. State stays with the caller: the tab strip reports the clicked
 * index, buttons run their click callbacks, and `rowPointer` turns raw presses into press, open
 * and menu callbacks for list rows.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Desktop-only chrome composables: the top bar, tool buttons, panel tabs, panel titles,
// panel surfaces and the shared row pointer handler.

/** Horizontal chip gap. */
internal val ChipGapH = 10.dp

/** Vertical chip gap. */
internal val ChipGapV = 8.dp

/**
 * The desktop top bar: a 44 dp row with the navigation icon, the title in `titleSmall`
 * filling the space between, and the trailing actions; a `HorizontalDivider` below
 * separates it from the content.
 */
@Composable
internal fun DesktopBar(
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The outer column stacks the bar row above the divider, and the caller's modifier sizes the
    // whole bar.
    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The default empty slot takes no width, so the title then starts at the bar's left
            // padding.
            navigationIcon()
            // The title takes the spare width so the actions stay at the trailing edge.
            ProvideTextStyle(MaterialTheme.typography.titleSmall) {
                Row(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 4.dp),
                ) { title() }
            }
            // Actions run in the row's `RowScope`, so they can use row-only modifiers such as
            // `weight` or `align`.
            actions()
        }
        HorizontalDivider()
    }
}

/**
 * A toolbar button: an icon with its label beside it. A disabled button is drawn at
 * reduced alpha. `selected` paints the button's background in `secondaryContainer`.
 * `iconOnly` drops the label and shows it as a tooltip on hover instead.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ToolButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    selected: Boolean = false,
    iconOnly: Boolean = false,
    onClick: () -> Unit,
) {
    // One shape serves both the selected background and the tooltip surface, so their corners
    // match.
    val shape = RoundedCornerShape(6.dp)
    var m: Modifier = Modifier.height(32.dp)
    // The background is added before `alpha`, so a selected but disabled button keeps its
    // background at full strength while only the icon and label fade to 0.38.
    if (selected) m = m.background(MaterialTheme.colorScheme.secondaryContainer, shape)
    // The row is kept as a lambda so the same body can be shown bare or wrapped in a tooltip area
    // without repeating its layout.
    val body = @Composable {
        // Padding comes after `clickable`, so the 8 dp side margins are part of the click area.
        Row(
            m
                .then(Modifier.clickable(enabled = enabled, onClick = onClick))
                .alpha(if (enabled) 1f else 0.38f)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label is always the icon's content description, so icon-only buttons still carry
            // their name for accessibility.
            Icon(icon, label, Modifier.size(18.dp))
            if (!iconOnly) {
                Spacer(Modifier.width(5.dp))
                // The label stays on one unwrapped line so it cannot grow the button past its 32
                // dp height.
                Text(label, style = MaterialTheme.typography.labelMedium, maxLines = 1, softWrap = false)
            }
        }
    }
    // The tooltip appears only after the pointer has rested on the button for 300 ms.
    if (iconOnly) {
        TooltipArea(
            tooltip = {
                Surface(
                    shape = shape,
                    color = MaterialTheme.colorScheme.inverseSurface,
                ) {
                    Text(
                        label,
                        Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.inverseOnSurface,
                    )
                }
            },
            delayMillis = 300,
        ) { body() }
    } else {
        body()
    }
}

/**
 * A strip of equal-width tabs. The selected tab is drawn bold in `onSurface` over a
 * `primary` underline; the others in `onSurfaceVariant` over an `outlineVariant` line.
 */
@Composable
internal fun PanelTabs(names: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth()) {
            // Each tab gets an equal share of the width: with four names each takes a quarter. If
            // `selected` matches no index, for example -1, every tab is drawn unselected. An empty
            // list draws only the 6 dp gap.
            names.forEachIndexed { i, name ->
                val on = i == selected
                // The click area covers the label and its line, and `onSelect` fires even for the
                // tab that is already selected.
                Column(
                    Modifier.weight(1f).clickable { onSelect(i) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        name,
                        Modifier.padding(vertical = 6.dp),
                        color = if (on) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Every tab holds the line's height; its color marks the selected tab.
                    Spacer(
                        Modifier.fillMaxWidth().height(2.dp).background(
                            if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                        ),
                    )
                }
            }
        }
        // Gap between the strip and the content below.
        Spacer(Modifier.height(6.dp))
    }
}

/**
 * A panel's title: semibold `titleSmall` text.
 */
@Composable
internal fun PanelTitle(text: String) {
    Text(
        text,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall,
        // One line, ellipsized when it doesn't fit.
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Row pointer handling: a secondary press opens the row's context menu; a primary
 * double-click opens the row; a single primary press reports whether ctrl and shift
 * are held.
 */
@OptIn(ExperimentalComposeUiApi::class)
internal fun Modifier.rowPointer(onPress: (ctrl: Boolean, shift: Boolean) -> Unit, onOpen: () -> Unit = {}, onMenu: () -> Unit = {}): Modifier = onPointerEvent(PointerEventType.Press) {
    // Presses with any other button, such as the middle one, fall to the empty branch and are
    // ignored.
    when (it.button) {
        PointerButton.Secondary -> onMenu()
        PointerButton.Primary -> {
            // Without an AWT event the press counts as a single click.
            val repeat = it.awtEventOrNull?.clickCount ?: 1
            // Ctrl and shift are read from the pointer event's own modifier state, so callers can
            // extend or toggle a selection without tracking the keyboard.
            if (repeat >= 2) onOpen() else onPress(it.keyboardModifiers.isCtrlPressed, it.keyboardModifiers.isShiftPressed)
        }
        else -> {}
    }
}

/**
 * A full-height `surfaceContainerLow` panel whose content sits in a column with 10 dp
 * padding on every side.
 */
@Composable
internal fun PanelSurface(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first and full height is added after it, so callers set the
    // panel's width while the height always fills.
    Surface(modifier.fillMaxHeight(), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        // The padding is inside the full-size column, so content sits 10 dp in from the panel's
        // edges, and the column's scope is handed to `content`.
        Column(Modifier.fillMaxHeight().fillMaxWidth().padding(10.dp), content = content)
    }
}
