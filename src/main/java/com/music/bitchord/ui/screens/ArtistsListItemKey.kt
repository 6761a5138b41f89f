/*
 * Adapts a per-entry key function to index lookup; index must be within items.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

internal class ArtistsListItemKey(
    private val key: (Map.Entry<String, List<Song>>) -> Any,
    private val items: List<Map.Entry<String, List<Song>>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
