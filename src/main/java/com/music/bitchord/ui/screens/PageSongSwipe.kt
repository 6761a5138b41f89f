package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

// dispatch `onSongSwipe` for the swiped song.
internal class PageSongSwipe(
    private val onSongSwipe: (Song) -> Unit,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        // Forwards the captured song to the swipe handler.
        onSongSwipe(song)
    }
}
