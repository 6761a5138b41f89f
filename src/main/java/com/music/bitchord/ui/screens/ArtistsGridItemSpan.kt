package com.music.bitchord.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.music.bitchord.data.model.Song

/** Maps a grid index to the span of the artist entry at that position. */
internal class ArtistsGridItemSpan(
    private val span: (LazyGridItemSpanScope, Map.Entry<String, List<Song>>) -> GridItemSpan,
    private val items: List<Map.Entry<String, List<Song>>>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Resolves the entry by index before delegating, so the span lambda sees the artist entry
     * rather than a raw position.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
