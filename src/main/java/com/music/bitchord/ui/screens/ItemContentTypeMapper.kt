/*
 * Turns a per-chunk content-type function into an index lookup; indexes outside `items` throw.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

internal class ItemContentTypeMapper(
    private val contentType: (List<Song>) -> Any?,
    private val items: List<List<Song>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
