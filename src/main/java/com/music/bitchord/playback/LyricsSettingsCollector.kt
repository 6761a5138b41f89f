/*
 * Reloads lyrics for the current track whenever a combined lyrics-settings pair is emitted; the
 * pair's values are not read.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.lyrics.LyricsSource

import kotlinx.coroutines.flow.FlowCollector

internal class LyricsSettingsCollector<T : Pair<Boolean, Set<LyricsSource>>>(
    private val service: PlaybackService
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        service.loadLyricsForCurrentTrack()
    }
}
