/*
 * Binds one song to onSongSwipe as a no-argument swipe action.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

internal class SongsTabSwipe(
    private val onSongSwipe: (Song) -> Unit,
    private val song: Song,
) : () -> Unit {
    override fun invoke() = onSongSwipe(song)
}
