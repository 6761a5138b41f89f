/*
 * Maps a cell index to its item's key via items[index].
 */
package com.music.bitchord.ui.screens

internal class LibraryGridPageKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
