/*
 * Binds one song to onSongLongPress so a row can trigger it without arguments.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

internal class SongsTabLongPress(
    private val onSongLongPress: (Song) -> Unit,
    private val song: Song,
) : () -> Unit {
    override fun invoke() = onSongLongPress(song)
}
