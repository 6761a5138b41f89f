package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

// dispatch `onSongClick` with the full top list and the tapped song's index in it.
internal class TopSongClick(
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val top: List<Song>,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        // If the song is missing from top, indexOf gives -1 and that value is passed on unchanged.
        onSongClick(top, top.indexOf(song))
    }
}
