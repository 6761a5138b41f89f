/*
 * Maps a shelf index to its item's content type by looking up items[index].
 */
package com.music.bitchord.ui.screens

internal class LibraryGridShelfContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
