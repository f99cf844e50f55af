package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.PlyGroundApp

/**
 * Whether the Jacoby rule is in effect for the match with id [m], as stored in the
 * `jacoby` column of its [com.pellevan.backgammonplyground.data.MatchEntity].
 * A match that is not in the database counts as having Jacoby on.
 */
suspend fun isJacobyEnabled(app: PlyGroundApp, m: Long): Boolean =
    app.repository.match(m)?.jacoby ?: true
