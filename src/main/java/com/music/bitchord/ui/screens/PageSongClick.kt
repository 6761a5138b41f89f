package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.BrowseType
import com.music.bitchord.data.model.DetailPage
import com.music.bitchord.data.model.Song

import kotlin.collections.IndexedValue

// dispatch `onSongClick` with the queue; playlists use the entry's own index, other pages the row position.
internal class PageSongClick(
    private val page: DetailPage,
    private val entry: IndexedValue<Song>,
    private val position: Int,
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val queue: List<Song>
) : () -> Unit {
    override fun invoke() {
        // For a playlist this uses entry.index, the song's index in the source list; for other
        // pages it uses the displayed row position.
        onSongClick(queue, if (page.type == BrowseType.PLAYLIST) entry.index else position)
    }
}
