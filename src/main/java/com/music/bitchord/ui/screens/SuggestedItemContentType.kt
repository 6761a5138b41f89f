package com.music.bitchord.ui.screens

// Every row uses the default (null) content type; the lookup still bounds-checks the index.
class SuggestedItemContentType<T>(private val items: List<T>) : (Int) -> Any? {
    /**
     * The result is always null, so every row shares one content type.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
