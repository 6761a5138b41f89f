package com.music.bitchord.data.sources

import android.net.Uri
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.settings.DownloadQuality
import kotlin.coroutines.cancellation.CancellationException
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
    internal suspend fun elsewhereBest(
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

    /** YouTube Music's AAC bitrate; a lossy copy must carry more to be worth taking over it. */
    private const val YOUTUBE_AAC_KBPS = 128

    /**
     * Searches [source] for [target] and opens the matching track's stream as [request] asks; null
     * when nothing matches or the source fails. A copy whose artist and length agree with [target]
     * is marked [StreamFormat.Identity.ID].
     */
    internal suspend fun matchAndStream(
        source: MusicSource,
        target: TrackMatcher.Target,
        request: StreamRequest,
        waitForAll: Boolean,
        strictLength: Boolean,
        requireSharedArtist: Boolean = false,
    ): SourceStream? {
        try {
            val query = listOf(target.title, target.artist).filter { it.isNotBlank() }.joinToString(" ")
            val candidates = source.candidateSearch(query, waitForAll).sortedWith(LosslessFirstComparator<Song>())
            val match = TrackMatcher.matching(candidates, target, strictLength, requireSharedArtist) ?: return null
            val trackId = SourceRegistry.parseTrackKey(match.videoId)?.second ?: match.videoId
            val stream = source.resolveStream(trackId, request) ?: return null
            val identity = if (TrackMatcher.identifies(match, target)) StreamFormat.Identity.ID else StreamFormat.Identity.MATCH
            return stream.copy(
                format = stream.format.copy(identity = identity),
                durationSec = stream.durationSec ?: TrackMatcher.secondsOf(match.durationText),
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            TrackLog.d("BitChord", "${source.displayName} failed for '${target.title}': ${e.message}")
            return null
        }
    }

    /** The non-YouTube sources ranked above the source [anchorId]; all of them when no source has that id. */
    internal fun rankedAbove(anchorId: String, sources: List<MusicSource>): List<MusicSource> =
        sources.takeWhile { it.configId != anchorId }.filter { it.kind != SourceKind.YOUTUBE }

    /** Whether [format] is worth taking over YouTube's AAC: lossless, Dolby Atmos or a higher bitrate. */
    internal fun beatsYouTubeAac(format: StreamFormat): Boolean =
        format.isLossless == true || format.isDolbyAtmos || effectiveBitrate(format) > YOUTUBE_AAC_KBPS

    /** The bits of one sample frame: the stated bit depth, 16 for lossless of unknown depth, 0 for lossy. */
    internal fun frameHeight(format: StreamFormat): Int =
        format.bitDepth ?: if (format.isLossless == true) 16 else 0

    /** The stated bitrate, or a lossless stereo copy's PCM rate, in kbps; 0 when unknown. */
    internal fun effectiveBitrate(format: StreamFormat): Int = format.bitrateKbps
        ?: if (format.isLossless == true) (format.sampleRate ?: 44_100) * (format.bitDepth ?: 16) * 2 / 1000 else 0

    /** What a download (or playback) of [quality] asks of other sources. */
    fun requestFor(quality: DownloadQuality): StreamRequest = when {
        quality.keepsLossless -> StreamRequest.Lossless
        quality.maxKbps >= 320 -> StreamRequest.Best
        else -> StreamRequest.Capped(quality.maxKbps)
    }

    /** A copy of [target] from a source ranked above YouTube, played instead of YouTube's; null when none has one. */
    suspend fun substituteForYouTube(target: TrackMatcher.Target): SourceStream? = substitute(target, requireSharedArtist = false)

    /**
     * As [substituteForYouTube], for a track that is only being warmed up: the copy must share an
     * artist with [target], since warming a wrong track costs more than warming none.
     */
    suspend fun prefetchSubstitute(target: TrackMatcher.Target): SourceStream? = substitute(target, requireSharedArtist = true)

    private suspend fun substitute(target: TrackMatcher.Target, requireSharedArtist: Boolean): SourceStream? {
        if (target.title.isBlank()) return null
        val active = SourceRegistry.activeForPlayback()
        val youtube = active.firstOrNull { it.kind == SourceKind.YOUTUBE }?.configId
        val above = rankedAbove(youtube.orEmpty(), active)
        if (above.isEmpty()) return null
        return bestAcross(
            above, target, requestFor(AppSettings.playbackQuality.value), waitForAll = false,
            strictLength = target.durationSec != null, requireSharedArtist = requireSharedArtist,
        ) { _, _ -> true }?.second
    }

    /**
     * The track a media item's [uri] (bitchord://track/ID?title=..&artist=..&seconds=..) describes,
     * or null when it names none.
     */
    fun targetIn(uri: Uri): TrackMatcher.Target? {
        if (uri.isOpaque) return null
        val title = uri.getQueryParameter("title")?.takeIf { it.isNotBlank() } ?: return null
        return TrackMatcher.Target(
            title, uri.getQueryParameter("artist").orEmpty(), uri.getQueryParameter("seconds")?.toIntOrNull(),
            uri.getQueryParameter("album"), uri.getBooleanQueryParameter("explicit", false),
            uri.getBooleanQueryParameter("video", false),
        )
    }

    /** The stream of the source track a media item's [uri] names, at the playback quality; null for other URIs. */
    suspend fun resolve(uri: Uri): SourceStream? {
        val (source, trackId) = SourceRegistry.sourceForKey(uri.lastPathSegment ?: return null) ?: return null
        return source.openStream(trackId, requestFor(AppSettings.playbackQuality.value))
    }
}
