package com.music.bitchord.playback

import androidx.media3.exoplayer.ExoPlayer
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings

/** Queues suggested tracks after the given song, for Autoplay. Thrown failures are not swallowed. */
internal suspend fun PlaybackService.autoplayForCurrentTrack(current: ExoPlayer, currentSong: Song, count: Int) {
    // Every item already in the player's queue is excluded, including ones already played, so
    // suggestions never duplicate the queue.
    val queued = (0 until current.mediaItemCount).map { current.getMediaItemAt(it).toSong() }
    // With the setting on, songs suggested earlier in this session are excluded too, even after
    // they leave the queue.
    val exclude = if (AppSettings.dontRepeatSuggestions.value) queued + sessionSongHistory else queued
    val result = loadAutoplayTracks(exclude, currentSong, count)

    result.onSuccess { next ->
        when (val queuePlayer = player) {
            // A player that is gone by the time suggestions arrive gets nothing.
            null -> Unit
            else -> {
                // Only append while the song the suggestions were made for is still playing.
                if (AppSettings.autoplay.value && queuePlayer.currentMediaItem?.mediaId == currentSong.videoId) {
                    queuePlayer.addMediaItems(next.map { it.toMediaItem(fromAutoplay = true) })
                    // History only grows while the setting is on, so turning it on later does not
                    // exclude songs suggested before.
                    if (AppSettings.dontRepeatSuggestions.value) sessionSongHistory.addAll(next)
                }
            }
        }
    }.onFailure {
        TrackLog.w("BitChord", "notification autoplay failed: ${it.message}", currentSong.videoId)
    }
}
