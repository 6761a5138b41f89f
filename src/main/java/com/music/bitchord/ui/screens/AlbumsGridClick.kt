/*
 * Wraps a click callback and one album entry into a no-argument action.
 */
package com.music.bitchord.ui.screens

internal class AlbumsGridClick(
    private val onAlbumClick: (AlbumEntry) -> Unit,
    private val entry: AlbumEntry,
) : () -> Unit {
    override fun invoke() {
        onAlbumClick(entry)
    }
}
