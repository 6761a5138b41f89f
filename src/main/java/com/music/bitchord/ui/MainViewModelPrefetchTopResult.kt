package com.music.bitchord.ui

import com.music.bitchord.data.innertube.StreamResolver
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.sources.SourceRegistry
import com.music.bitchord.data.sources.SourceResolver
import com.music.bitchord.data.sources.TrackMatcher
import com.music.bitchord.playback.StreamChoice

/**
 * Quietly warms playback for a search top result: looks for a substitute
 * source match and remembers it as the stream choice; without one, resolves
 * the YouTube stream instead. Best-effort: every failure is swallowed.
 */
suspend fun MainViewModel.prefetchTopResult(song: Song) {
    // Catching Throwable keeps prefetch failures from reaching the caller. This includes errors
    // from the resolvers and matcher.
    try {
        // Ids that already parse as a source track key need no substitute lookup, so the function
        // returns at once.
        if (SourceRegistry.parseTrackKey(song.videoId) != null) return // already a source track
        val target = TrackMatcher.Target(
            song.title, song.artist, TrackMatcher.secondsOf(song.durationText),
            song.albumName, song.isExplicit, song.isVideo,
        )
        // A found substitute is remembered for this videoId, so later playback can use it. Only
        // when none is found is the YouTube stream resolved.
        val stream = SourceResolver.prefetchSubstitute(target)
        if (stream != null) {
            StreamChoice.remember(song.videoId, stream, true)
        } else {
            // No substitute — warm the YouTube stream instead.
            StreamResolver.resolve(song.videoId)
        }
    } catch (_: Throwable) {
        // Best-effort warmth only.
    }
}
