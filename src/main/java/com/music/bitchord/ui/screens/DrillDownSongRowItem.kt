/*
 * Renders one row of a drill-down song list: the song at index in items is drawn as a SongRow with
 * its selection, current and playing flags and a one-based track number. A thin inset divider
 * follows unless the row is at or after the last index of songs. The tap, long-press, swipe and
 * optional more actions are each wrapped in a small object held by remember, so the same object is
 * reused until its keys change.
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
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.isSameTrackAs
import com.music.bitchord.ui.components.ROW_DIVIDER_INSET
import com.music.bitchord.ui.components.SongRow

class DrillDownSongRowItem(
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
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val song = items[index]
        val selected = song.videoId in selectedIds
        val isCurrent = song.isSameTrackAs(currentSong)
        // True only when this row is the current track and playback is running; isCurrent alone
        // ignores the pause state.
        val isCurrentPlaying = song.isSameTrackAs(currentSong) && isPlaying

        SongRow(
            song = song,
            isCurrent = isCurrent,
            isPlaying = isCurrentPlaying,
            isSelected = selected,
            trackNumber = index + 1,
            onClick = remember(onSongClick, songs, index) {
                DrillDownSongRowClickAction(onSongClick, songs, index)
            },
            onMoreClick = if (onSongMore != null) {
                remember(onSongMore, song) {
                    DrillDownSongMoreAction(onSongMore, song)
                }
            } else {
                null
            },
            onLongClick = remember(onSongLongPress, song) {
                DrillDownSongRowLongPressAction(onSongLongPress, song)
            },
            onSwipe = remember(onSongSwipe, song) {
                DrillDownSongRowSwipeAction(onSongSwipe, song)
            },
        )

        // Dividers sit only between rows: with three songs, indexes 0 and 1 get one and index 2
        // does not.
        if (index < songs.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(start = ROW_DIVIDER_INSET),
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
            )
        }
    }
}
