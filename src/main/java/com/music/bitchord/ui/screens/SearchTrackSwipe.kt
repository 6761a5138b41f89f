/*
 * Wraps a track row as an action that passes its song to a swipe callback; the row must be a Track
 * result.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song

internal class SearchTrackSwipe(
    private val onSongSwipe: (Song) -> Unit,
    private val row: SearchResult,
) : () -> Unit {
    override fun invoke() {
        onSongSwipe((row as SearchResult.Track).song)
    }
}
