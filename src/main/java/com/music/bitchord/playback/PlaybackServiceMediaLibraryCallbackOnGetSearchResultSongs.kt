/*
 * Searches with the songs filter and returns the songs of track results, dropping other result
 * kinds; it returns null if the search fails.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song

internal suspend fun searchSongs(query: String): List<Song>? {
    return YtMusicRepository.search(query, SearchFilter.SONGS).getOrNull()
        ?.mapNotNull { (it as? SearchResult.Track)?.song }
}
