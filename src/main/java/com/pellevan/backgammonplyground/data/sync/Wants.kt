/*
 * Serializable holder for a list of Ref entries, via kotlinx.serialization.
 */
package com.pellevan.backgammonplyground.data.sync

import kotlinx.serialization.Serializable

@Serializable data class Wants(val refs: List<Ref>)
