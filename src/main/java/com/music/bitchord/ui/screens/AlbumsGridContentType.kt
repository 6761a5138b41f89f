/*
 * Turns a per-entry content-type function into the index-based form, looking each entry up in
 * items.
 */
package com.music.bitchord.ui.screens

class AlbumsGridContentType(
    private val contentType: (AlbumEntry) -> Any?,
    private val items: List<AlbumEntry>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
