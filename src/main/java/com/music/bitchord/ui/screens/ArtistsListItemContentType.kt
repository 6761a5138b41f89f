/*
 * Adapts a per-entry content-type function to the index-based form a lazy list takes.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

internal class ArtistsListItemContentType(
    private val contentType: (Map.Entry<String, List<Song>>) -> Any?,
    private val items: List<Map.Entry<String, List<Song>>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
