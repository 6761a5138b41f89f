package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

/** Default content type: every drill-down row shares the same one. */
internal class DrillDownSongIndexedContentType(
    private val songs: List<Song>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing throws on an out-of-range index even though the result is always null.
        songs[index]
        return null
    }
}
