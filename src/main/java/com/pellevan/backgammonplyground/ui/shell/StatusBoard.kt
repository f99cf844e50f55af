/*
 * Observable list of status items; Compose readers recompose when it changes.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.runtime.mutableStateListOf

/** Holds the status items currently shown. */
class StatusBoard {
    val items = mutableStateListOf<StatusItem>()
}
