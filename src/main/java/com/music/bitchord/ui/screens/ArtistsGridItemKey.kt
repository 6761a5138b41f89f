package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

/**
 * Maps a grid index to the key of the artist entry at that position.
 */
internal class ArtistsGridItemKey(
    private val key: (Map.Entry<String, List<Song>>) -> Any,
    private val items: List<Map.Entry<String, List<Song>>>
) : (Int) -> Any {
    /**
     * The index must be within items; an out-of-range index throws, so items must be the same list
     * the grid was sized from.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
