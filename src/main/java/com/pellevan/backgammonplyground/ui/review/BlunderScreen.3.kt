/*
 * Renders the blunder review screen from the view model's state, choosing between a spinner, an
 * empty message with a back button, and the blunder content. A removal stores the blunder in local
 * state, which restarts an effect that offers an undo through the snackbar and then clears it.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pellevan.backgammonplyground.data.BlunderEntity
import kotlinx.coroutines.withTimeoutOrNull

// Screen composable: wires the view model's state, the snackbar for undoing a removed blunder,
// and the empty or loading states.
@Composable
fun BlunderScreen(vm: BlunderViewModel, onBack: () -> Unit, onSettings: () -> Unit = {}) {
    val state = vm.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // A non-null value here is what starts the undo effect below.
    val removed = remember { mutableStateOf<BlunderEntity?>(null) }
    // Show an undo snackbar for the removed blunder (up to five seconds), then clear it.
    LaunchedEffect(removed.value) {
        val victim = removed.value ?: return@LaunchedEffect
        // If five seconds pass first, the result is null, so no undo happens, the same as a
        // dismissal.
        val result = withTimeoutOrNull(5_000L) {
            snackbar.showSnackbar(message = "Blunder removed", actionLabel = "Undo")
        }
        if (result == SnackbarResult.ActionPerformed) vm.undoRemove(victim)
        // A new removal while waiting cancels this run, so the earlier blunder gets no undo.
        removed.value = null
    }

    // A null from removeCurrent leaves the state untouched; the trailing Unit makes the lambda
    // return Unit.
    val onRemove = remember(vm) { { vm.removeCurrent()?.let { removed.value = it }; Unit } }

    Box(modifier = Modifier.fillMaxSize()) {
        val current = state.value.current
        // Loading is checked first, so a stale current blunder stays hidden while loading.
        when {
            state.value.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            current == null -> Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("No new errors left.")
                TextButton(onClick = onBack) { Text("Back") }
            }
            else -> BlunderContent(state.value, current, vm, onBack, onRemove, onSettings)
        }
        // Added last in the Box, so it draws above whichever branch is shown.
        SnackbarHost(hostState = snackbar, modifier = Modifier.align(Alignment.BottomCenter))
    }
}
