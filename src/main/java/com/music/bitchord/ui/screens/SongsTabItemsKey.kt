package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

// `key` lambda of the songs list: resolves the item at the index and asks the given key function.
internal class SongsTabItemsKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : Function1<Int, Any> {
    /**
     * This throws for an index outside `items`. The key function gets both the index and the song.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
