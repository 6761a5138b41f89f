package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.ShelfItem

/**
 * Maps a lazy-list index to the caller's key; index must be within items.
 */
class ShelfKey(
    private val key: (ShelfItem) -> Any,
    private val items: List<ShelfItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
