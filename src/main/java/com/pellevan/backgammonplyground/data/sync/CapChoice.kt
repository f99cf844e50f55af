package com.pellevan.backgammonplyground.data.sync

/** What the user chose when a merge's library exceeds its cap. */
enum class CapChoice {
    /** Drop the oldest entries until the library fits the current cap. */
    DELETE_OLDEST,

    /** Raise the cap. */
    RAISE_LIMIT,

    /** Cancel the merge. */
    CANCEL,
}
