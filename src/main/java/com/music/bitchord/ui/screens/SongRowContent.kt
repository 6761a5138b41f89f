/*
 * Adds one lazy-list row per matched song on a detail page. Each match is an IndexedValue, so its
 * index in the source list travels with the song. Keys pair that index with the video id, and
 * every row has a null content type. Each row's click, long-press and swipe go to small callable
 * objects built from the entry, page and queue.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.music.bitchord.data.model.DetailPage
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.isSameTrackAs
import com.music.bitchord.ui.components.ROW_DIVIDER_INSET
import com.music.bitchord.ui.components.SongRow
import com.music.bitchord.ui.theme.ArtworkPalette

internal fun LazyListScope.songRowItems(
    matches: List<IndexedValue<Song>>,
    currentSong: Song?,
    numbered: Boolean,
    page: DetailPage,
    onSongClick: (List<Song>, Int) -> Unit,
    queue: List<Song>,
    onSongLongPress: (Song) -> Unit,
    onSongSwipe: (Song) -> Unit,
    originalTrackNumbers: Map<String, Int>,
    palette: ArtworkPalette,
    downloadedTint: Color?,
    isPlaying: Boolean,
) {
    // The key uses the source index, so a video listed twice still gets unique keys: index 3 gives
    // "3:" followed by its videoId.
    items(
        count = matches.size,
        key = IndexedKeyLambda({ _, entry -> "${entry.index}:${entry.value.videoId}" }, matches),
        contentType = IndexedContentTypeLambda(matches),
    ) { position ->
        val entry = matches[position]
        val song = entry.value
        // Only the row matching the current song gets isCurrent, and only that row can show
        // isPlaying.
        val isCurrent = song.isSameTrackAs(currentSong)
        // Unnumbered rows fall back to the page artwork when the track has none.
        val displaySong = if (numbered) song else song.copy(thumbnailUrl = song.thumbnailUrl ?: page.thumbnailUrl)
        // The lookup is by videoId, so a song missing from the map shows no track number even when
        // numbered is true.
        val originalNumber = originalTrackNumbers[song.videoId]
        SongRow(
            song = displaySong,
            onClick = PageSongClick(page, entry, position, onSongClick, queue),
            onLongClick = PageSongLongPress(onSongLongPress, song),
            onSwipe = PageSongSwipe(onSongSwipe, song),
            containerColor = Color.Transparent,
            trackNumber = if (numbered) originalNumber else null,
            secondaryColor = palette.onBackgroundVariant,
            downloadedTint = downloadedTint,
            isCurrent = isCurrent,
            isPlaying = isCurrent && isPlaying,
            accentColor = palette.accent,
        )
        // With three matches, positions 0 and 1 get a divider and position 2 does not.
        if (position < matches.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(start = ROW_DIVIDER_INSET),
                thickness = 0.5.dp,
                color = palette.divider,
            )
        }
    }
}
