package com.music.bitchord.playback

import com.music.bitchord.data.lyrics.EmbeddedLyrics
import com.music.bitchord.data.lyrics.LyricLine
import com.music.bitchord.data.lyrics.LyricsRepository
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches lyrics for the current track and hands them to the service on the main thread. Either
 * source may return null, in which case the service's lyrics are cleared.
 */
internal suspend fun PlaybackService.lyricsForCurrentTrack(currentSong: Song, durationMs: Long = 0L) {
    // The video id keys the network lookup; local files use their URI instead.
    val lyricsId = currentSong.videoId
    // Lyrics embedded in an imported local file win over anything from the network.
    val result: List<LyricLine>? = currentSong.localUri?.let { EmbeddedLyrics.forUri(this, it) }
        ?: LyricsRepository.lyrics(
            lyricsId,
            currentSong.title,
            currentSong.artist,
            durationMs,
            currentSong.albumName,
            AppSettings.lyricsSources.value,
            AppSettings.lyricsSourceOrder.value,
            AppSettings.prioritizeSyllableSync.value,
        )?.lines

    // Both fields are set on the main thread, so they must not be touched from the fetching
    // coroutine.
    withContext(Dispatchers.Main) {
        // A null result is stored too, which clears lyrics left over from the previous track.
        serviceLyrics = result
        // The subtitle only needs refreshing while the track is playing.
        if (player?.isPlaying == true) updateLyricSubtitle()
    }
}
