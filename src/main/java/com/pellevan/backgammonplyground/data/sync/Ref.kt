package com.pellevan.backgammonplyground.data.sync

import kotlinx.serialization.Serializable

/** Identifies one row of one kind. */
@Serializable
data class Ref(val kind: String, val uid: String)
