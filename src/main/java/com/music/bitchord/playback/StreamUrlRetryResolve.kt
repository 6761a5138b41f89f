/*
 * Looks up a stream URL by handing the video ID to StreamResolver unchanged.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.innertube.StreamResolver

private suspend fun resolveStreamUrlRetry(videoId: String): String? {
    return StreamResolver.resolve(videoId)
}
