/*
 * Long-press handler bound to one suggested song, forwarding it to onSongLongPress each time it is
 * invoked.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

// dispatch `onSongLongPress` for the suggested song.
internal class SuggestedSongLongPress(
    private val onSongLongPress: (Song) -> Unit,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        onSongLongPress(song)
    }
}
