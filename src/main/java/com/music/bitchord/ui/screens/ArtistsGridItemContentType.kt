package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

/** Maps a grid index to the content type of the artist entry at that position. */
internal class ArtistsGridItemContentType(
    private val contentType: (Map.Entry<String, List<Song>>) -> Any?,
    private val items: List<Map.Entry<String, List<Song>>>
) : (Int) -> Any? {
    /**
     * A null result from contentType is passed through unchanged to the grid.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
