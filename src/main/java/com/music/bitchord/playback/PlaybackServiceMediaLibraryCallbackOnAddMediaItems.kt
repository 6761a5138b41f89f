package com.music.bitchord.playback

import androidx.media3.common.MediaItem

/**
 * Resolves the given media items through the library callback.
 */
internal suspend fun resolveMediaItems(
    callback: PlaybackService.MediaLibraryCallback,
    mediaItems: List<MediaItem>,
): List<MediaItem> {
    // The returned list is whatever the callback produces; no filtering or reordering happens
    // here.
    return callback.resolveMediaItems(mediaItems)
}
