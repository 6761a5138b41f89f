/*
 * Swaps the current video track for its resolved audio version in place. It resolves the audio
 * version and skips the swap if none is found or the result has the same id. It also skips the
 * swap if the listener has moved to another track. Otherwise it replaces the item and restores
 * position and play state.
 */
package com.music.bitchord

import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song
import com.music.bitchord.playback.toMediaItem

/**
 * Finds the official audio version of [song] and, if the listener is still on it, replaces
 * the active media item while preserving listening progress and running state.
 */
suspend fun switchAudioVersion(
    song: Song,
    controller: MediaController,
    index: Int,
    switchingAudioVersion: MutableState<Boolean>,
    convertedFromVideo: MutableState<Song?>,
    convertedAudioId: MutableState<String?>,
) {
    switchingAudioVersion.value = true
    TrackLog.d("Player", "audio switch requested for '${song.title}'", song.videoId)
    // Any exception during the lookup is treated the same as finding no result.
    val audio = runCatching { YtMusicRepository.resolveAudio(song) }.getOrNull()
    switchingAudioVersion.value = false
    if (audio == null || audio.videoId == song.videoId) {
        TrackLog.w("Player", "audio switch found no distinct official song", song.videoId)
        return
    }
    // Checks both index and media id because the resolve call suspends, and the queue may have
    // changed while it ran.
    if (controller.currentMediaItemIndex != index || controller.currentMediaItem?.mediaId != song.videoId) {
        TrackLog.d("Player", "audio switch discarded; listener changed track", song.videoId)
        return
    }
    // Captured before replaceMediaItem so the seekTo and play calls below can restore them.
    val position = controller.currentPosition
    val shouldPlay = controller.isPlaying
    convertedFromVideo.value = song
    convertedAudioId.value = audio.videoId
    TrackLog.d(
        "Player",
        "audio switch applying '${audio.title}' (${audio.videoId})",
        song.videoId,
    )
    controller.replaceMediaItem(
        index,
        audio.copy(
            convertedFromVideo = true,
        ).toMediaItem(),
    )
    controller.seekTo(index, position)
    if (shouldPlay) controller.play()
}
