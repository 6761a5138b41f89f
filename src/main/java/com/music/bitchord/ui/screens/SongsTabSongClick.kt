/*
 * Binds the song list and a position to onSongClick, giving a no-argument action for one row.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

internal class SongsTabSongClick(
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val songs: List<Song>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onSongClick(songs, index)
}
