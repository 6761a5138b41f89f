/*
 * Maps an index to the key the given function computes for that shelf item.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.ShelfItem

class ShelfItemKeyLookup(private val key: (Any) -> Any?, private val items: List<ShelfItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
