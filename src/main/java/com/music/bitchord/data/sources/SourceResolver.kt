package com.music.bitchord.data.sources

import com.music.bitchord.data.TrackLog
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select

/**
 * Which source should carry a given grab, decided by asking the sources.
 */
object SourceResolver {

    /**
     * The best available stream for [target] anywhere in [sources]. Ordering is [isBetter].
     * Returns `null` when no source has one that [accept] allows.
     *
     * [waitForAll] waits for every source to answer and compares them all, rather than taking
     * the first acceptable result.
     */
    internal suspend fun bestAcross(
        sources: List<MusicSource>,
        target: TrackMatcher.Target,
        request: StreamRequest,
        waitForAll: Boolean,
        strictLength: Boolean,
        requireSharedArtist: Boolean = false,
        accept: (MusicSource, SourceStream) -> Boolean,
    ): Pair<MusicSource, SourceStream?>? = coroutineScope {
        var best: Pair<MusicSource, SourceStream?>? = null
        val pending = sources
            .map { source ->
                async {
                    source to matchAndStream(
                        source, target, request, waitForAll, strictLength, requireSharedArtist,
                    )
                }
            }
            .toMutableList()
        try {
            while (pending.isNotEmpty()) {
                val done = select<Deferred<Pair<MusicSource, SourceStream?>>> {
                    pending.forEach { deferred ->
                        deferred.onAwait { deferred }
                    }
                }
                // More than one can land in the same tick; take every one that has.
                val finished = listOf(done) + pending.filter { it !== done && it.isCompleted }
                pending.removeAll(finished.toSet())

                for (deferred in finished) {
                    val (source, stream) = deferred.await()
                    if (stream == null || !accept(source, stream)) continue
                    // A later result replaces the current best only when strictly better, so on a
                    // tie the one that finished first stays.
                    if (isBetter(stream.format, best?.second?.format)) {
                        best = source to stream
                    }
                }

                // Without waitForAll, the first acceptable result is enough.
                if (best != null && !waitForAll) break
            }
        } finally {
            // This runs on break, on an exception and on cancellation, so no source keeps working
            // after the answer is settled.
            pending.forEach { it.cancel() }
        }
        best
    }

    /**
     * Whether [candidate] is a better thing to put behind the file than [current].
     */
    internal fun isBetter(candidate: StreamFormat, current: StreamFormat?): Boolean {
        // With nothing chosen yet, any candidate wins.
        if (current == null) return true

        // Lossless-first applies only between copies of the same identity.
        if (candidate.identity.isId == current.identity.isId &&
            candidate.isLossless != current.isLossless
        ) {
            // Between copies that share an identity, lossless outranks frame height, sample rate
            // and bitrate.
            return candidate.isLossless == true
        }

        val candidateHeight = frameHeight(candidate)
        val currentHeight = frameHeight(current)
        if (candidateHeight != currentHeight) return candidateHeight > currentHeight

        // Lossless now decides whatever identity the two formats have, because the same-identity
        // case already returned above and the frame heights are equal here.
        if (candidate.isLossless != current.isLossless) return candidate.isLossless == true

        // A missing sample rate counts as -1, so any known rate beats an unknown one.
        val candidateRate = candidate.sampleRate ?: -1
        val currentRate = current.sampleRate ?: -1
        if (candidateRate != currentRate) return candidateRate > currentRate

        return effectiveBitrate(candidate) > effectiveBitrate(current)
    }

    /**
     * The best stream among [elsewhere], refusing lossless ones unless [wantsLossless].
     */
    private suspend fun elsewhereBest(
        elsewhere: List<MusicSource>,
        target: TrackMatcher.Target,
        strictLength: Boolean,
        wantsLossless: Boolean,
    ): Pair<MusicSource, SourceStream?>? = bestAcross(
        elsewhere, target, StreamRequest.Best, waitForAll = true, strictLength = strictLength,
    ) { source, stream ->
        (wantsLossless || stream.format.isLossless != true).also {
            // The refused stream is logged so it is clear why a source that answered was passed
            // over.
            if (!it) TrackLog.d("BitChord", "${source.displayName} offered ${stream.format.summary}; more than this download asked for")
        }
    }

}
