package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

// dispatch `onSongClick` with the track list and the tapped song's index in it.
internal class TopSongClick(
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val tracks: List<Song>,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        // If the song is missing from tracks, indexOf gives -1 and that value is passed on unchanged.
        onSongClick(tracks, tracks.indexOf(song))
    }
}
