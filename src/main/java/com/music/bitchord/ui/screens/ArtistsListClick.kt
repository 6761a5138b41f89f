/*
 * Binds an artist name and that artist's song list to a click callback, passing both on unchanged
 * when invoked with no arguments.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

internal class ArtistsListClick(
    private val onArtistClick: (String, List<Song>) -> Unit,
    private val artist: String,
    private val artistSongs: List<Song>,
) : () -> Unit {
    override fun invoke() {
        onArtistClick(artist, artistSongs)
    }
}
