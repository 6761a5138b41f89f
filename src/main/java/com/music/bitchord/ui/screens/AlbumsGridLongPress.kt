/*
 * Wraps a long-press callback and one album entry into a no-argument action.
 */
package com.music.bitchord.ui.screens

internal class AlbumsGridLongPress(
    private val onLongPress: (AlbumEntry) -> Unit,
    private val entry: AlbumEntry,
) : () -> Unit {
    override fun invoke() {
        onLongPress(entry)
    }
}
