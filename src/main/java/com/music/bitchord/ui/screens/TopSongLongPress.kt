package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

// dispatch `onSongLongPress` for the top song.
internal class TopSongLongPress(
    private val onSongLongPress: (Song) -> Unit,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        onSongLongPress(song)
    }
}
