/*
 * Caps lookupSubstitute at 20 seconds: on timeout, withTimeoutOrNull cancels it and returns null,
 * just as a missing result would.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.sources.SourceStream
import com.music.bitchord.data.sources.TrackMatcher
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun lookupWithTimeout(target: TrackMatcher.Target): SourceStream? = withTimeoutOrNull(20_000L) {
    lookupSubstitute(target)
}
