/*
 * Renders one search-list row by index as a song row, a browse row or nothing, then draws a
 * divider unless the row is the last in its section. Click, long-press and swipe handlers come
 * from the small wrapper classes and are held with remember. Each handler instance is reused
 * across recompositions while its keys stay equal. The element at the index must be a
 * SearchResult.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.music.bitchord.data.model.BrowseItem
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song
import com.music.bitchord.ui.components.ROW_DIVIDER_INSET
import com.music.bitchord.ui.components.SongRow

internal class SearchItemContent(
    private val items: List<Any?>,
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val tracks: List<Song>,
    private val onSongLongPress: (Song) -> Unit,
    private val onSongSwipe: (Song) -> Unit,
    private val onBrowseClick: (BrowseItem) -> Unit,
    private val onBrowseLongPress: ((BrowseItem) -> Unit)?,
    private val section: SearchSection,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if the index is outside items or if the element is not a SearchResult.
        val item = items[i] as SearchResult
        when (item) {
            // TopTrack rows render nothing here.
            is SearchResult.TopTrack -> Unit
            is SearchResult.Track -> {
                val song = item.song
                // Rebuilt only when the callback, the track list or the row changes; the track
                // list lets the click report the song's position within it.
                val onClick = remember(onSongClick, tracks, item) { SearchTrackClick(onSongClick, tracks, item) }
                val onLongClick = remember(onSongLongPress, item) { SearchTrackLongPress(onSongLongPress, item) }
                val onSwipeAction = remember(onSongSwipe, item) { SearchTrackSwipe(onSongSwipe, item) }
                SongRow(
                    song = song,
                    onClick = onClick,
                    onLongClick = onLongClick,
                    onSwipe = onSwipeAction,
                )
            }
            is SearchResult.Browse -> {
                val browse = item.item
                val onClick = remember(onBrowseClick, item) { SearchBrowseClick(onBrowseClick, item) }
                // When no long-press callback is given, BrowseRow receives null instead of a
                // handler.
                val onLong: (() -> Unit)? = onBrowseLongPress?.let { cb ->
                    remember(cb, item) { SearchBrowseLongPress(cb, item) }
                }
                BrowseRow(
                    item = browse,
                    onClick = onClick,
                    onLongClick = onLong,
                )
            }
        }

        // With three section rows, dividers follow indexes 0 and 1, while index 2 and any higher
        // index get none.
        val isLast = i >= section.rows.lastIndex
        if (!isLast) {
            HorizontalDivider(
                modifier = Modifier.padding(start = ROW_DIVIDER_INSET),
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outline,
            )
        }
    }
}
