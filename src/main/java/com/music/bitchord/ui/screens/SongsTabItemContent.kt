package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.isSameTrackAs
import com.music.bitchord.ui.components.ROW_DIVIDER_INSET
import com.music.bitchord.ui.components.SongRow

// List item content of the songs tab: one SongRow per song with remembered callbacks,
// followed by a divider for every row but the last.
internal class SongsTabItemContent(
    private val items: List<Song>,
    private val selectedIds: Set<String>,
    private val currentSong: Song?,
    private val isPlaying: Boolean,
    private val onSongMore: ((Song) -> Unit)?,
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val songs: List<Song>,
    private val onSongLongPress: (Song) -> Unit,
    private val onSongSwipe: (Song) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // This throws if the index is outside `items`, so the list's item count must match
        // this list.
        val song = items[index]
        val selected = selectedIds.contains(song.videoId)
        val isCurrent = song.isSameTrackAs(currentSong)
        // A current song that is paused counts as current but not as active.
        val isActive =
            song.isSameTrackAs(currentSong) && isPlaying
        // The "more" action is rebuilt whenever the callback or the song changes.
        val onMore = onSongMore?.let { more -> remember(more, song) { SongsTabMore(more, song) } }
        val onClick = remember(onSongClick, songs, index) { SongsTabSongClick(onSongClick, songs, index) }
        // The long-press action is rebuilt when either the song or the callback changes.
        val onLongPress = remember(onSongLongPress, song) { SongsTabLongPress(onSongLongPress, song) }
        // The swipe action is rebuilt when either the song or the callback changes.
        val onSwipe = remember(onSongSwipe, song) { SongsTabSwipe(onSongSwipe, song) }
        SongRow(
            song,
            onClick,
            onLongClick = onLongPress,
            onMoreClick = onMore,
            onSwipe = onSwipe,
            isCurrent = isCurrent,
            isPlaying = isActive,
            isSelected = selected,
        )
        // No divider goes under the last row. The check uses `songs.lastIndex`, not `items`,
        // so the two lists must be the same length for this to hold.
        if (index < songs.lastIndex) {
            HorizontalDivider(
                Modifier.padding(start = ROW_DIVIDER_INSET),
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
            )
        }
    }
}
