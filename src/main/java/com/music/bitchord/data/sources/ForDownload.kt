package com.music.bitchord.data.sources

import com.music.bitchord.data.TrackLog
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Picks the stream a download should keep.
 *
 * For a lossless request, the sources that can serve lossless are tried one
 * at a time in rank order while the other sources are searched in the
 * background. The first lossless or Dolby Atmos stream wins outright.
 * Otherwise the best stream offered anywhere is taken, but only if it beats
 * YouTube's AAC. `null` means YouTube's AAC should be used. Capped requests
 * are not handled here.
 */
internal suspend fun SourceResolver.forDownload(
    target: TrackMatcher.Target,
    request: StreamRequest,
): SourceStream? = coroutineScope {
    // A blank title cannot be matched, so YouTube's AAC is used without querying any source.
    if (target.title.isBlank()) return@coroutineScope null
    val lossless = when (request) {
        is StreamRequest.Lossless -> true
        is StreamRequest.Best -> false
        is StreamRequest.Capped -> return@coroutineScope null
    }
    // The YouTube config is only a ranking anchor; an absent one ranks against an empty id.
    val active = SourceRegistry.active()
    // When several YouTube configs exist, only the first one counts.
    val youtubeConfig = active.firstOrNull { it.kind == SourceKind.YOUTUBE }?.configId
    val ordered = rankedAbove(youtubeConfig
        .orEmpty(), active)
    // Whether the target's length is known; both passes receive it.
    val aware = target.durationSec != null

    // For a Best request the pool is empty, so every source goes to the background search and the
    // loop below does nothing.
    val losslessPool = if (lossless) ordered.filter { it.kind.canServeLossless } else emptyList()
    // Subtracting the pool as a set keeps each source in exactly one pass, so none is queried
    // twice.
    val rest = ordered - losslessPool.toSet()

    // The sources outside the lossless pass are searched meanwhile, keeping the best they offer.
    val elsewhereBest = async { elsewhereBest(rest, target, aware, lossless) }

    // The best stream that did not win outright so far, with its source, for the final
    // comparisons.
    var held: Pair<MusicSource, SourceStream>? = null
    for (source in losslessPool) {
        // A source that finds no match or offers no stream is skipped.
        val stream = matchAndStream(source, target, request, true, aware) ?: continue
        val format = stream.format
        // A null isLossless counts as not lossless, so an unknown format never wins outright.
        if (format.isLossless == true ||
            format.isDolbyAtmos
        ) {
            TrackLog.d("BitChord",
                "download: '${target.title}' from ${source.displayName} at ${format.summary}"
            )
            // The background search is cancelled on an outright win, since its result would be
            // discarded.
            elsewhereBest.cancel()
            // An outright winner skips the beatsYouTubeAac check below.
            return@coroutineScope stream
        }
        TrackLog.d("BitChord",
            "${source.displayName} offered ${format.summary} to download; not lossless or Dolby"
        )
        // A lossy stream is held, not returned, so a later lossless source can still win.
        if (isBetter(format, held?.second?.format)) held = source to stream
    }

    // Lossless-pool streams win ties here, because only a strictly better background stream
    // replaces the held one.
    elsewhereBest.await()?.let { (source, stream) ->
        if (stream != null && isBetter(stream.format, held?.second?.format)) held = source to stream
    }

    // Neither pass produced a stream, so YouTube's AAC is used.
    val (source, stream) = held ?: return@coroutineScope null
    // A held stream that does not beat YouTube's AAC is dropped, and null sends the download to
    // YouTube.
    if (!beatsYouTubeAac(stream.format)) {
        TrackLog.d("BitChord",
            "best offered for '${target.title}' is ${source.displayName}'s ${stream.format.summary}; taking YouTube's AAC over that"
        )
        return@coroutineScope null
    }
    TrackLog.d("BitChord",
        "download: '${target.title}' from ${source.displayName} at ${stream.format.summary}, over YouTube's AAC"
    )
    stream
}
