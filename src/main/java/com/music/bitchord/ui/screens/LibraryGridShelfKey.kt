/*
 * Maps a shelf index to its item's key through items[index].
 */
package com.music.bitchord.ui.screens

internal class LibraryGridShelfKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
