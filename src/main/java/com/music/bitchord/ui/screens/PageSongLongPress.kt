package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

// dispatch `onSongLongPress` for the page song.
internal class PageSongLongPress(
    private val onSongLongPress: (Song) -> Unit,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        // Forwards the captured song; no index is involved.
        onSongLongPress(song)
    }
}
