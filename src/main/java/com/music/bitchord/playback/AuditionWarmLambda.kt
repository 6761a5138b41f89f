package com.music.bitchord.playback

import android.net.Uri

/**
 * Coroutine inside [PlaybackService.auditionUpgrade] that warms the first 1 MiB of the
 * upgraded stream.
 */
internal class AuditionWarmLambda(
    private val renditionAlreadyFilled: Boolean,
    private val upgradedUri: String,
) {
    suspend fun invoke() {
        // A rendition that wasn't already filled is dropped before warming.
        if (!renditionAlreadyFilled) {
            // This runs before warming, so warming refills the rendition from the start.
            AudioCache.discardRendition(Uri.parse(upgradedUri))
        }
        // 1048576 bytes is 1 MiB, warmed starting at offset 0.
        AudioCache.warmRange(Uri.parse(upgradedUri), 0L, 1048576L)
    }
}
