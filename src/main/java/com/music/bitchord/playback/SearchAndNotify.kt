/*
 * Runs a track search bounded at 3 seconds and keeps only track results. It caches the songs by
 * query and by video id, then tells the browser how many results exist so it can request pages.
 */
package com.music.bitchord.playback

import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.music.bitchord.data.model.SearchResult
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun PlaybackService.searchAndNotify(
    query: String,
    session: MediaLibraryService.MediaLibrarySession,
    browser: MediaSession.ControllerInfo,
    params: MediaLibraryService.LibraryParams?,
): LibraryResult<Void> {
    val results =
        try {
            withTimeoutOrNull(3000) { searchTracks(query) } ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    val songs = results.mapNotNull { (it as? SearchResult.Track)?.song }
    // searchResultPage reads this entry instead of searching again.
    searchResults[query] = songs
    songs.forEach { songCache[it.videoId] = it }
    session.notifySearchResultChanged(browser, query, songs.size, params)
    return LibraryResult.ofVoid(params)
}
