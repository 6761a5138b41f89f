/*
 * Long-press handler that passes its stored song to onSongLongPress when invoked.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

internal class SongsTabGridLongPress(
    private val onSongLongPress: (Song) -> Unit,
    private val song: Song,
) : () -> Unit {
    override fun invoke() = onSongLongPress(song)
}
