/*
 * Wraps the fallback stream URL lookup in a 120-second timeout.
 */
package com.music.bitchord.playback

import kotlinx.coroutines.withTimeout

private suspend fun fetchStreamUrlFallback(videoId: String): String? {
    return withTimeout(120_000) {
        resolveStreamUrlFallback(videoId)
    }
}
