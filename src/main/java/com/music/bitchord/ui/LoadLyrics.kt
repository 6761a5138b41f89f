/*
 * Loads lyrics for a track into view model state, using a local file's embedded lyrics first and
 * otherwise querying the repository with the configured source order and sync preference.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.lyrics.EmbeddedLyrics
import com.music.bitchord.data.lyrics.LyricsRepository
import com.music.bitchord.data.lyrics.LyricsSource
import com.music.bitchord.data.settings.AppSettings

internal suspend fun MainViewModel.loadLyrics(
    localUri: String?,
    durationMs: Long,
    videoId: String,
    title: String,
    artist: String,
    album: String?,
    sources: Set<LyricsSource>,
) {
    // A local track's own embedded lyrics take priority over any fetch.
    localUri?.let { EmbeddedLyrics.forUri(getApplication(), it) }?.let { embedded ->
        _lyrics.value = embedded
        // Embedded lyrics come from no fetch source, so the source is cleared.
        _lyricsSource.value = null
        _lyricsChecked.value = true
        return
    }
    // No duration means no fetch.
    if (durationMs <= 0) {
        // Returns without marking lyrics as checked.
        lyricsFor = null
        return
    }
    val result = LyricsRepository.lyrics(
        videoId = videoId,
        title = title,
        artist = artist,
        durationMs = durationMs,
        album = album,
        attempt = sources,
        order = AppSettings.lyricsSourceOrder.value,
        prioritizePerfect = AppSettings.prioritizeSyllableSync.value,
    )
    // A null result clears the lyrics and source but still marks the track as checked.
    _lyrics.value = result?.lines
    _lyricsSource.value = result?.source
    _lyricsChecked.value = true
}
