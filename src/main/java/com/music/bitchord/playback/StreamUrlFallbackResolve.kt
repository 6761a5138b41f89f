/*
 * Resolves a fallback stream URL by handing the video ID to StreamResolver.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.innertube.StreamResolver

internal suspend fun resolveStreamUrlFallback(videoId: String): String? {
    return StreamResolver.resolve(videoId)
}
