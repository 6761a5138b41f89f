/*
 * Turns a per-chunk key function into an index lookup; indexes outside `items` throw.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

internal class ItemKeyMapper(
    private val key: (List<Song>) -> Any,
    private val items: List<List<Song>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
