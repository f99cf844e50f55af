package com.pellevan.backgammonplyground.ui.sync

import com.pellevan.backgammonplyground.data.sync.LocalAddress
import com.pellevan.backgammonplyground.data.sync.localAddresses

/** This computer's local addresses. */
private suspend fun loadLocalAddresses(): List<LocalAddress> = localAddresses()
