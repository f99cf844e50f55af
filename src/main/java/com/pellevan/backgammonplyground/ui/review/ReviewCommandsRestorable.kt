package com.pellevan.backgammonplyground.ui.review

/** True if any imported game has been reanalyzed since its import. */
internal fun anyReanalyzedSinceImport(st: ReviewState, model: ReviewViewModel): Boolean =
    st.games.any { (e, g) -> e.originalRecord != null && model.app.repository.reanalyzedSinceImport(e, g) }
