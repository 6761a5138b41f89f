/*
 * Fetches a substitute stream for the target from SourceResolver.substituteForYouTube, passing its
 * nullable result through unchanged.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.sources.SourceResolver
import com.music.bitchord.data.sources.SourceStream
import com.music.bitchord.data.sources.TrackMatcher

internal suspend fun lookupSubstitute(target: TrackMatcher.Target): SourceStream? = SourceResolver.substituteForYouTube(target)
