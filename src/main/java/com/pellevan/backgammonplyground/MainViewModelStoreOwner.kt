/*
 * Supplies a ViewModelStoreOwner backed by one store, created with the owner, so every lookup
 * returns that same store.
 */
package com.pellevan.backgammonplyground

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/** A ViewModelStoreOwner holding its own ViewModelStore. */
class MainViewModelStoreOwner : ViewModelStoreOwner {
    override val viewModelStore = ViewModelStore()
}
