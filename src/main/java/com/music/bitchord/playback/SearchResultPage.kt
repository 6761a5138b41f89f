/*
 * Serves one page of search results as media items. It reuses the songs stored for the query by
 * searchAndNotify, or else runs searchSongs bounded at 3 seconds.
 */
package com.music.bitchord.playback

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import com.google.common.collect.ImmutableList
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun PlaybackService.searchResultPage(
    query: String,
    page: Int,
    pageSize: Int,
    params: MediaLibraryService.LibraryParams?,
): LibraryResult<ImmutableList<MediaItem>> {
    val songs =
        searchResults[query] ?: try {
            withTimeoutOrNull(3000) { searchSongs(query) } ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    // Cache the songs by video id.
    songs.forEach { songCache[it.videoId] = it }
    // Both bounds are clamped to the list size, so a page past the end is empty; e.g. 25 songs,
    // page 2, size 10 gives items 20 to 24.
    val from = minOf(page * pageSize, songs.size)
    val to = minOf((page + 1) * pageSize, songs.size)
    val items =
        songs.subList(from, to)
            .map { it.toMediaItem() }
    return LibraryResult.ofItemList(ImmutableList.copyOf(items), params)
}
