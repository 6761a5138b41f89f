/*
 * Click handler for a grid cell that forwards the stored song list and index to onSongClick.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

internal class SongsTabGridClick(
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val songs: List<Song>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onSongClick(songs, index)
}
