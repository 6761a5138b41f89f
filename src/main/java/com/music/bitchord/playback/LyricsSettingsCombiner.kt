package com.music.bitchord.playback

import com.music.bitchord.data.lyrics.LyricsSource

/**
 * Only synced and sources reach the result; sourceOrder and syllableSync are ignored.
 */
internal suspend fun combineLyricsSettings(
    synced: Boolean,
    sources: Set<LyricsSource>,
    sourceOrder: List<LyricsSource>,
    syllableSync: Boolean
): Pair<Boolean, Set<LyricsSource>> = Pair(synced, sources)
