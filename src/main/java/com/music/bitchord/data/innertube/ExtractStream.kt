/*
 * Extracts a stream for one video with NewPipe. It fetches the YouTube watch page, keeps
 * progressive HTTP audio streams that have a URL, and lets the caller's select choose one. The
 * chosen stream becomes a StreamResolver.Stream, and the time since extraction began is logged.
 */
package com.music.bitchord.data.innertube

import android.os.SystemClock
import com.music.bitchord.data.TrackLog
import kotlinx.coroutines.CoroutineScope
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.DeliveryMethod

internal class ExtractStream(
    private val videoId: String,
    private val select: (List<Pair<Int, AudioStream>>) -> AudioStream?,
) : suspend (CoroutineScope) -> StreamResolver.Stream {
    override suspend fun invoke(scope: CoroutineScope): StreamResolver.Stream {
            val extractionStart = SystemClock.elapsedRealtime()
            val info = ServiceList.YouTube
                .getStreamExtractor("https://www.youtube.com/watch?v=$videoId")
                .also { it.fetchPage() }
            // Each candidate is paired with its average bitrate; if nothing survives the filter,
            // select still receives the empty list.
            val candidates = info.audioStreams
                .filter {
                    !it.content.isNullOrBlank() &&
                        it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP
                }
                .map { it.averageBitrate to it }
            // A null pick throws IllegalStateException carrying this message instead of returning
            // a stream.
            val picked = checkNotNull(select(candidates)) { "Track unavailable: no audio streams" }
            TrackLog.d(
                "BitChord",
                "NewPipe picked ${picked.format?.name} @ ${picked.averageBitrate}kbps " +
                    "(extraction held the gate ${SystemClock.elapsedRealtime() - extractionStart}ms)",
            )
            return StreamResolver.Stream(
                url = picked.content,
                kbps = picked.averageBitrate,
                mime = StreamResolver.getMime(picked),
            )
    }
}
