package com.music.bitchord.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.isSameTrackAs

// Grid item content of the songs tab: one SongGridCard per song, with its click and
// long-press callbacks remembered per item.
internal class SongsTabGridItemContent(
    private val items: List<Song>,
    private val selectedIds: Set<String>,
    private val currentSong: Song?,
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val songs: List<Song>,
    private val onSongLongPress: (Song) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // This throws if the index is outside `items`, so the grid's item count must match
        // this list.
        val song = items[index]
        val selected = selectedIds.contains(song.videoId)
        val isCurrent = song.isSameTrackAs(currentSong)
        // The click action is rebuilt when the callback, the `songs` instance or the index
        // changes. Otherwise the stored action is reused.
        val action = remember(onSongClick, songs, index) { SongsTabGridClick(onSongClick, songs, index) }
        // The long-press action captures `song` itself, so it is rebuilt whenever that song
        // changes.
        val onLongPress = remember(onSongLongPress, song) { SongsTabGridLongPress(onSongLongPress, song) }
        SongGridCard(song, selected, isCurrent, action, onLongPress)
    }
}
