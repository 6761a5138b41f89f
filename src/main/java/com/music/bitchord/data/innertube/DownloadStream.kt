/*
 * Resolves a download stream for one video, preferring an Opus URL from the player response under
 * maxKbps and falling back to NewPipe extraction. The sawOpus flag is set by the picker callbacks
 * of both stages, and it decides which error a total failure reports.
 */
package com.music.bitchord.data.innertube

import com.music.bitchord.data.TrackLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DownloadStream(
	private val videoId: String,
	private val maxKbps: Int
) : suspend (CoroutineScope) -> StreamResolver.Stream {
    override suspend fun invoke(scope: CoroutineScope): StreamResolver.Stream {
            // Touching init makes sure the resolver's one-time setup has run
            StreamResolver.init
            var sawOpus = false
            // Makes two attempts, with a 500 ms pause before the second; a non-null stream returns
            // from invoke at once and skips extraction.
            repeat(2) { attempt ->
                if (attempt > 0) delay(500)
                StreamResolver.playerStream(videoId, { player ->
                    StreamResolver.pickOpus(player, maxKbps).also { if (it.isNotEmpty()) sawOpus = true }
                }, LinkedHashMap())
                    ?.let { return it }
            }
            TrackLog.w("BitChord", "no client minted a usable Opus URL for $videoId; extracting")
            return runCatching {
                StreamResolver.newPipeStream(videoId) { candidates ->
                    StreamResolver.underCeiling(
                        candidates.filter { (_, s) -> StreamResolver.isWebmOpus(s) },
                        maxKbps
                    )?.let {
                        sawOpus = true
                        it
                    }
                }
            }.getOrElse { e ->
                TrackLog.w("BitChord", "extraction found no Opus for $videoId: ${e.message}")
                // Any extraction failure is replaced by this message. If some stage saw an Opus
                // candidate, the failure reads as transient; otherwise it reads as no audio.
                error(
                    if (sawOpus) "Couldn't reach a downloadable copy just now — try again"
                    else "No downloadable audio for this track",
                )
            }
    }
}
