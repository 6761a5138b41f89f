package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

/**
 * Maps an index to the key of the drill-down song at that position.
 */
internal class DrillDownSongIndexedKey(
    private val key: (Int, Song) -> Any,
    private val songs: List<Song>
) : (Int) -> Any {
    /**
     * Both index and song reach the key lambda, so keys may combine position with song data.
     */
    override fun invoke(index: Int): Any = key(index, songs[index])
}
