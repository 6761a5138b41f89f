package com.music.bitchord.playback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The duration of the track with [mediaId], in whole seconds. Polls the player on the main thread
 * until that track is current and its duration is known.
 */
internal suspend fun PlaybackService.durationSecLookup(mediaId: String): Int {
    while (true) {
        val ms = withContext(Dispatchers.Main) {
            // Another item being current reads as 0 here, so the loop keeps waiting instead of
            // returning that item's length.
            player?.takeIf { it.currentMediaItem?.mediaId == mediaId }?.duration ?: 0L
        }
        // A duration of zero or less means unknown or not yet current; 2,500 ms gives 2 seconds,
        // truncating.
        if (ms > 0) return (ms / 1000).toInt()
        // The loop never gives up, so a track that never becomes current blocks the caller until
        // it is cancelled.
        delay(200)
    }
}
