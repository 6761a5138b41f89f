/*
 * Reports a track row click with the track list and the first index of the row's song in it; an
 * absent song gives -1 from indexOf, which is clamped to 0.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song
import kotlin.ranges.coerceAtLeast

internal class SearchTrackClick(
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val tracks: List<Song>,
    private val row: SearchResult,
) : () -> Unit {
    override fun invoke() {
        onSongClick(tracks, tracks.indexOf((row as SearchResult.Track).song).coerceAtLeast(0))
    }
}
