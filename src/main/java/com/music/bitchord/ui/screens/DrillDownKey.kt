/*
 * Adapts a key function taking index and song to an index-only one by fetching the song from
 * items.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

class DrillDownKey(
    private val key: (index: Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
