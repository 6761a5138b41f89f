/*
 * Passes a video ID to StreamResolver and returns its stream URL or null.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.innertube.StreamResolver

internal suspend fun resolveStreamUrl(videoId: String): String? {
    return StreamResolver.resolve(videoId)
}
