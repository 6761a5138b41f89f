package com.music.bitchord.playback

import android.net.Uri
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.innertube.StreamResolver
import com.music.bitchord.data.sources.SourceResolver
import com.music.bitchord.data.sources.TrackMatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Resolves and remembers a substitute stream for the upcoming track when that is allowed, warms the
 * original stream unless the track is pinned to YouTube or a needed substitute could not be found,
 * and then starts pre-fetching the next track.
 */
internal suspend fun CoroutineScope.prefetchSubstitute(substitutable: Boolean, target: TrackMatcher.Target?,
                                                 pinnedToYouTube: Boolean, next: String, videoIds: List<String>) {
    // Pre-resolve and remember a substitute; failures are only logged.
    val candidate = if (substitutable && target != null && !pinnedToYouTube) {
        // A failed substitute lookup yields null and is only logged, so the prefetch still goes
        // on.
        runCatching { SourceResolver.prefetchSubstitute(target) }
            .onFailure { TrackLog.d("BitChord", "warm-up substitute failed for $next: ${it.message}", next) }
            .getOrNull()
            ?.also { StreamChoice.remember(next, it, substitute = true) }
    } else null
    // The original is warmed only when no substitute was needed or one was found, and never when
    // pinned to YouTube; a substitutable track whose substitute failed skips warming.
    val warmingOriginal = !(substitutable && candidate == null) && !pinnedToYouTube
    // Warming runs in its own child coroutine so it does not hold up the next-track prefetch; a
    // missing progressive stream skips it and fetch failures are swallowed.
    if (warmingOriginal) launch(TrackLog.about(next)) {
        StreamResolver.progressiveStream(next)
            ?.let { stream -> runCatching { AudioCache.fetch(next, Uri.parse(stream.url), 0L, BASELINE_BYTES, false) } }
    }
    launch {
        // Gets the found substitute, or null, and whether the original is being warmed.
        prefetchNextTrack(videoIds, next, candidate, warmingOriginal)
    }
}
