/*
 * Expands the requested items through the callback's resolver, then pairs them with a clamped
 * start index and position.
 */
package com.music.bitchord.playback

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList

/**
 * Coroutine for `MediaLibraryCallback.onSetMediaItems`.
 */
internal class SetMediaItemsLambda(
    private val callback: PlaybackService.MediaLibraryCallback,
    private val mediaItems: List<MediaItem>,
    private val startIndex: Int,
    private val startPositionMs: Long,
) {
    suspend fun invoke(): MediaSession.MediaItemsWithStartPosition {
        val expanded = callback.resolveMediaItems(mediaItems)
        // Clamps into the expanded list: with 5 items, index 7 becomes 4 and -1 becomes 0; an
        // empty list gives 0.
        val safeIndex = startIndex.coerceIn(0, (expanded.size - 1).coerceAtLeast(0))
        return MediaSession.MediaItemsWithStartPosition(
            ImmutableList.copyOf(expanded),
            safeIndex,
            startPositionMs.coerceAtLeast(0L),
        )
    }
}
