package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

// `contentType` lambda of the songs list: all songs share one (null) content type, the item
// is still looked up so an out-of-range index fails here.
internal class SongsTabItemsContentType(
    private val items: List<Song>,
) : Function1<Int, Any?> {
    /**
     * All songs share the null content type, so every row can reuse any other row's layout.
     */
    override fun invoke(index: Int): Any? {
        // The lookup is kept only for its bounds check. The value itself is discarded.
        items[index]
        return null
    }
}
