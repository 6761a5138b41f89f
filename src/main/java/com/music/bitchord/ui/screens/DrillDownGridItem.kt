/*
 * Renders one grid cell of a drill-down song list: the song at index in items is drawn as a
 * SongGridCard, marked selected when its videoId is in selectedIds and current when isSameTrackAs
 * matches it to currentSong.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.isSameTrackAs

class DrillDownGridItem(
    private val items: List<Song>,
    private val selectedIds: Set<String>,
    private val currentSong: Song?,
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val songs: List<Song>,
    private val onSongLongPress: (Song) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val song = items[index]
        val selected = song.videoId in selectedIds
        val current = song.isSameTrackAs(currentSong)

        SongGridCard(
            song = song,
            selected = selected,
            current = current,
            onClick = remember(onSongClick, songs, index) {
                DrillDownSongClickAction(onSongClick, songs, index)
            },
            onLongPress = remember(onSongLongPress, song) {
                DrillDownSongLongPressAction(onSongLongPress, song)
            },
        )
    }
}
