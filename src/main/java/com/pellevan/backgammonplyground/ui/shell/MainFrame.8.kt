/*
 * Builds the application menu's items inside a MenuScope. Checkbox items show either the
 * ShellState's visibility flags or the current Settings. Each toggle passes the new value to a
 * handler that takes the shell, or the coroutine scope and app. Every handler is wrapped in
 * remember, so the same lambda survives recomposition and is rebuilt only when its keys change.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.MenuScope
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.AppTheme
import kotlinx.coroutines.CoroutineScope

/** Menu items for panel and toolbar visibility, display settings, the theme submenu and full screen. */
@Composable
private fun MenuScope.appMenuItems(
    shell: ShellState,
    scope: CoroutineScope,
    app: PlyGroundApp,
    onFullScreen: () -> Unit,
    settingsState: State<Settings>,
) {
    // Keyed on shell alone because the lambda captures nothing else, so a new ShellState yields a
    // new handler.
    val onSidePanel = remember(shell) { { value: Boolean -> onSidePanelChanged(shell, value) } }
    CheckboxItem(
        "Side panel",
        shell.panelVisible,
        shortcut = KeyShortcut(Key.F9),
        onCheckedChange = onSidePanel,
    )
    val onToolbar = remember(shell) { { value: Boolean -> onToolbarChanged(shell, value) } }
    CheckboxItem("Toolbar", shell.toolbarVisible, onCheckedChange = onToolbar)
    // Settings toggles take scope and app rather than shell, so their remembered lambdas are keyed
    // on those two.
    val onRailRight = remember(scope, app) { { value: Boolean -> onRailRightChanged(scope, app, value) } }
    // The checked state comes from the Settings read through appMenuSettings, read again for each
    // item.
    CheckboxItem("Side panel on the right", appMenuSettings(settingsState).railRight, onCheckedChange = onRailRight)
    Separator()
    val onShowPips = remember(scope, app) { { value: Boolean -> onShowPipsChanged(scope, app, value) } }
    CheckboxItem("Show pip counts", appMenuSettings(settingsState).showPips, onCheckedChange = onShowPips)
    val onScoreAway = remember(scope, app) { { value: Boolean -> onScoreAwayChanged(scope, app, value) } }
    CheckboxItem("Match score as away", appMenuSettings(settingsState).scoreAway, onCheckedChange = onScoreAway)
    val onCrawford = remember(scope, app) { { value: Boolean -> onCrawfordSignChanged(scope, app, value) } }
    CheckboxItem("Crawford and DMP sign", appMenuSettings(settingsState).crawfordSign, onCheckedChange = onCrawford)
    val onPastPositions = remember(scope, app) { { value: Boolean -> onPastPositionsChanged(scope, app, value) } }
    CheckboxItem("Arrows to past positions", appMenuSettings(settingsState).pastPositions, onCheckedChange = onPastPositions)
    Separator()
    Menu("Theme") {
        // There is one radio item per AppTheme entry. Only the entry equal to the current appTheme
        // shows as selected. Theme is part of the remember key, so each item keeps its own click
        // handler.
        AppTheme.entries.forEach { theme ->
            val onThemeClick = remember(scope, app, theme) { { themeItemClicked(theme, scope, app) } }
            RadioButtonItem(
                theme.label,
                appMenuSettings(settingsState).appTheme == theme,
                onClick = onThemeClick,
            )
        }
    }
    Separator()
    // Both the F11 shortcut and a click call the caller-supplied onFullScreen; this item holds no
    // checked state.
    Item("Full screen", shortcut = KeyShortcut(Key.F11), onClick = onFullScreen)
}
