package com.pellevan.backgammonplyground.ui.positions

// Maps a lazy-list index to the key of the item at that index.
private fun learnedScreenItemKey(items: List<Any?>, key: (Any?) -> Any): ((Int) -> Any) =
    { index -> key(items[index]) }
