package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

// dispatch `onAddSuggested` for the suggested song.
internal class SuggestedSongAdd(
    private val onAddSuggested: (Song) -> Unit,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        // Forwards the captured song; this class never touches any list.
        onAddSuggested(song)
    }
}
