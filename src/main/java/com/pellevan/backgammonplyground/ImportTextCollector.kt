/*
 * Passes each collected text string to the position view model's import, then either reports the
 * returned problem or shows the position screen.
 */
package com.pellevan.backgammonplyground

import androidx.navigation.NavHostController
import com.pellevan.backgammonplyground.ui.position.PositionViewModel
import kotlinx.coroutines.flow.FlowCollector

/** Imports text as an editable position; a problem with the text is
 *  shown as a message, otherwise the position screen is opened unless
 *  it is already current. */
private class ImportTextCollector(
    private val positionVm: PositionViewModel,
    private val nav: NavHostController,
) : FlowCollector<String> {
    override suspend fun emit(text: String) {
        // A non-null result is the problem to show; null means the import succeeded.
        val problem = positionVm.import(text)
        if (problem != null) {
            showMessage(problem)
        } else if (nav.currentDestination?.route != "position") {
            nav.navigate("position")
        }
    }
}
