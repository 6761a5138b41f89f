package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

class SongsTabContentType(
    private val items: List<Song>,
) : (Int) -> Any? {
    /**
     * Always returns null, so every grid cell shares one content type.
     */
    override fun invoke(index: Int): Any? {
        // No content type; the lookup only checks the index.
        items[index]
        return null
    }
}
