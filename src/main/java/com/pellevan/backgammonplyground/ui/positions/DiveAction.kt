package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.SavedPosition

/** Dive into the position on the board. */
internal fun diveAction(p: MutableState<SavedPosition?>, app: PlyGroundApp): () -> Unit = { dive(p, app) }
