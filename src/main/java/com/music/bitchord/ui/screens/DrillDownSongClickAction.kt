package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

/**
 * Click action for a drill-down song: plays [songs] starting at [index].
 */
internal class DrillDownSongClickAction(
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val songs: List<Song>,
    private val index: Int,
) : () -> Unit {
    /**
     * Passes the whole list plus the start index, so playback can continue past the clicked song.
     */
    override fun invoke() { onSongClick(songs, index) }
}
