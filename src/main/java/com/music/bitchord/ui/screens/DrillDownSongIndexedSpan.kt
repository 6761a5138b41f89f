package com.music.bitchord.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.music.bitchord.data.model.Song

/** Maps an index to the grid span of the drill-down song at that position. */
internal class DrillDownSongIndexedSpan(
    private val span: (LazyGridItemSpanScope, Int, Song) -> GridItemSpan,
    private val songs: List<Song>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Passes scope, index and the indexed song, so a span may depend on position as well as on the
     * song.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, songs[index])
}
