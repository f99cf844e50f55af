package com.pellevan.backgammonplyground.ui.positions

// Maps a lazy-list index to the content type of the item at that index.
private fun learnedScreenItemContentType(items: List<Any?>, contentType: (Any?) -> Any?): ((Int) -> Any?) =
    { index -> contentType(items[index]) }
