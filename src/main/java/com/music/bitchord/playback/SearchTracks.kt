/*
 * Searches the repository with the songs filter, returning null in place of a failed result.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult

internal suspend fun searchTracks(query: String): List<SearchResult>? =
    YtMusicRepository.search(query, SearchFilter.SONGS).getOrNull()
