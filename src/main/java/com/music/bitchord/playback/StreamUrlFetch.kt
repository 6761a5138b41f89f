/*
 * Resolves a video's stream URL, throwing on timeout after 120 seconds.
 */
package com.music.bitchord.playback

import kotlinx.coroutines.withTimeout

internal suspend fun fetchStreamUrl(videoId: String): String? {
    return withTimeout(120_000) {
        resolveStreamUrl(videoId)
    }
}
