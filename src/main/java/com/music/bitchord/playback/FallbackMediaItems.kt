/*
 * Turns every home-feed shelf item into a media item, skipping ones that convert to null and
 * repeated media ids; null if the home request fails.
 */
package com.music.bitchord.playback

import androidx.media3.common.MediaItem
import com.music.bitchord.data.YtMusicRepository

internal suspend fun PlaybackService.fallbackMediaItems(): List<MediaItem>? =
    YtMusicRepository.home().getOrNull()
        ?.shelves?.flatMap { it.items.mapNotNull { item -> item.toMediaItemOrNull() } }
        ?.distinctBy { it.mediaId }
