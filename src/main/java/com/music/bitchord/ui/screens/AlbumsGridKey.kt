/*
 * Maps a grid index to its album's key through the key function.
 */
package com.music.bitchord.ui.screens

class AlbumsGridKey(
    private val key: (AlbumEntry) -> Any,
    private val items: List<AlbumEntry>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
