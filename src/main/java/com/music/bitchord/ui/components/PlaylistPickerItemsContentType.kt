/*
 * Maps a list index to its item's content type through the given function.
 */
package com.music.bitchord.ui.components

class PlaylistPickerItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
