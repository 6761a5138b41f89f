/*
 * Maps a lazy-list index to the content type of the shelf item there.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.ShelfItem

class HeroShelfContentType(
    private val contentType: (ShelfItem) -> Any?,
    private val items: List<ShelfItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
