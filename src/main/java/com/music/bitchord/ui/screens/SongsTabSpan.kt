/*
 * Adapts a span function that also needs the song to the grid's scope-and-index form by looking up
 * items[index]; an index outside items throws before span runs.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.music.bitchord.data.model.Song

class SongsTabSpan(
    private val span: (LazyGridItemSpanScope, Int, Song) -> GridItemSpan,
    private val items: List<Song>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span.invoke(scope, index, items[index])
}
