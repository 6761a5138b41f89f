/*
 * Runs a song-filtered search and returns the songs of its track results.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song

/**
 * Coroutine for the search case of [PlaybackService.MediaLibraryCallback.resolveMediaItems].
 */
internal class SearchSongsLambda(
    private val searchQuery: String,
) {
    /**
     * Results that aren't tracks are dropped, so a success with no tracks gives an empty list, not
     * null.
     */
    suspend fun invoke(): List<Song>? =
        YtMusicRepository.search(searchQuery, SearchFilter.SONGS)
            .getOrNull()
            ?.mapNotNull { (it as? SearchResult.Track)?.song }
}
