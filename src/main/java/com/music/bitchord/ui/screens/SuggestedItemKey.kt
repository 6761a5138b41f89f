package com.music.bitchord.ui.screens

// Adapts an (index, item) key function to the index-only key a lazy list expects.
class SuggestedItemKey<T>(private val key: (Int, T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * An index outside items throws here, before key is ever called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
