package com.music.bitchord.playback

import com.music.bitchord.data.lyrics.LyricsSource

/**
 * Only enabled and sources reach the result; otherSources and extraFlag are ignored.
 */
internal suspend fun combineLyricsSettings(
    enabled: Boolean,
    sources: Set<LyricsSource>,
    otherSources: List<LyricsSource>,
    extraFlag: Boolean
): Pair<Boolean, Set<LyricsSource>> = Pair(enabled, sources)
