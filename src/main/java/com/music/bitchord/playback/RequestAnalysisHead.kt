package com.music.bitchord.playback

import android.net.Uri
import com.music.bitchord.data.innertube.StreamResolver
import com.music.bitchord.playback.smart.AutomixAnalysisSource
import kotlinx.coroutines.CoroutineScope

/**
 * Fetches the analysis head of the Opus stream for [videoId], sized from the remote content length,
 * and records that length when it is known. The in-flight mark is always cleared afterwards.
 */
internal suspend fun CoroutineScope.requestAnalysisHead(videoId: String) {
    try {
        // A failed or unknown length falls back to zero, which still gives a head size; it is not
        // recorded as the length.
        val length = runCatching { StreamResolver.contentLength(videoId) }.getOrNull() ?: 0L
        val headSize = AudioCache.analysisHeadSize(length)
        // A false result skips this fetch; the finally block still clears the in-flight mark.
        if (!AudioCache.clearPartialHead(videoId, headSize)) return
        val opus = AutomixAnalysisSource.opusUri(videoId)
        // Short content is allowed because the stream may end before the computed head size.
        AudioCache.fetch(videoId, Uri.parse(opus), 0L, headSize, allowShortContent = true)
        if (length > 0) AudioCache.recordContentLength(videoId, length)
    } finally {
        // Clearing in finally means a failure or cancellation never leaves the video marked in
        // flight.
        AudioCache.analysisHeadsInFlight.remove(videoId)
    }
}
