package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

// Click action for a drill-down song row.
internal class DrillDownSongRowClickAction(
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val songs: List<Song>,
    private val index: Int,
) : () -> Unit {
    /**
     * Passes the full list and index so the callee chooses where playback starts.
     */
    override fun invoke() { onSongClick(songs, index) }
}
