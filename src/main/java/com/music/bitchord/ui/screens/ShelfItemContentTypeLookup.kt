/*
 * Maps an index to its shelf item's content type; ShelfRowContent pairs it with a null-returning
 * function.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.ShelfItem

class ShelfItemContentTypeLookup(private val contentType: (Any) -> Any?, private val items: List<ShelfItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
