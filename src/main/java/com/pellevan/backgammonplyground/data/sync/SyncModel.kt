package com.pellevan.backgammonplyground.data.sync

/** Version of the sync protocol. */
const val SYNC_PROTOCOL = 1
