/*
 * Adapts an item-based content-type function to index lookup into items.
 */
package com.music.bitchord.ui.screens

internal class LibraryGridPageContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
