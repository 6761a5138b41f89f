/*
 * Builds the queue and start point used to resume playback. It prefers the live player queue,
 * keeping its current index and position. Otherwise it starts at the first item of the downloads,
 * then local audio, then the home feed.
 */
package com.music.bitchord.playback

import androidx.media3.session.MediaSession.MediaItemsWithStartPosition
import com.google.common.collect.ImmutableList
import com.music.bitchord.data.LocalMediaRepository
import com.music.bitchord.download.Downloads
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun PlaybackService.resumptionItems(): MediaItemsWithStartPosition {
    // Live queue first.
    val current = player
    if (current != null && current.mediaItemCount > 0) {
        val items = (0 until current.mediaItemCount).map { current.getMediaItemAt(it) }
        // Clamps the index into the queue, so a negative index such as -1 becomes 0.
        val idx = current.currentMediaItemIndex.coerceIn(0, items.size - 1)
        // A negative position is clamped to 0.
        return MediaItemsWithStartPosition(ImmutableList.copyOf(items), idx, current.currentPosition.coerceAtLeast(0L))
    }
    // No live queue: downloads first, then local audio, then the home
    // feed bounded at 2.5s; an empty queue if none of them yields items.
    val downloaded = Downloads.getDownloadedSongs(this)
    if (downloaded.isNotEmpty()) {
        return MediaItemsWithStartPosition(
            ImmutableList.copyOf(downloaded.map { it.toMediaItem() }),
            0, 0L,
        )
    }
    val local = LocalMediaRepository.getLocalMusic(this)
    if (local.isNotEmpty()) {
        return MediaItemsWithStartPosition(
            ImmutableList.copyOf(local.map { it.toMediaItem() }),
            0, 0L,
        )
    }
    val fallback = try {
        // A timeout gives null and a thrown exception gives an empty list, so a slow or failing
        // home request falls through to the empty queue.
        withTimeoutOrNull(2500) { fallbackMediaItems() } ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }
    if (fallback.isNotEmpty()) {
        return MediaItemsWithStartPosition(ImmutableList.copyOf(fallback), 0, 0L)
    }
    return MediaItemsWithStartPosition(ImmutableList.of(), 0, 0L)
}
