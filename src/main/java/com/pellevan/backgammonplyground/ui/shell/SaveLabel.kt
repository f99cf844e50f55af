package com.pellevan.backgammonplyground.ui.shell

import com.pellevan.backgammonplyground.PlyGroundApp

/** Stores [label] as the only entry of the `gameLabels` setting. */
internal suspend fun saveLabel(app: PlyGroundApp, label: String) =
    app.settings.update { s ->
        s.copy(
            gameLabels = setOf(label),
        )
    }
