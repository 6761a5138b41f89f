/*
 * Adapts a span function that takes an album entry into the index-based span lambda a lazy grid
 * calls, finding each entry by position in items.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class AlbumsGridSpan(
    private val span: (LazyGridItemSpanScope, AlbumEntry) -> GridItemSpan,
    private val items: List<AlbumEntry>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        lazyGridItemSpanScope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        return span(lazyGridItemSpanScope, items[index])
    }
}
