/*
 * Wraps a track row as an action that passes its song to a long-press callback; the row must be a
 * Track result.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song

internal class SearchTrackLongPress(
    private val onSongLongPress: (Song) -> Unit,
    private val row: SearchResult,
) : () -> Unit {
    override fun invoke() {
        onSongLongPress((row as SearchResult.Track).song)
    }
}
