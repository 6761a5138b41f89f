/*
 * Loads up to 24 autoplay tracks seeded by a song and turns them into a radio queue between
 * beginRadioQueue and commitRadioQueue. The load suspends, so afterwards it gives up if a newer
 * request was issued or the manual queue changed. If the seed is the current item, the queue is
 * trimmed around it. Otherwise playback restarts with the seed followed by the tracks.
 */
package com.music.bitchord

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.music.bitchord.data.model.Song
import com.music.bitchord.playback.beginRadioQueue
import com.music.bitchord.playback.commitRadioQueue
import com.music.bitchord.playback.getFromAutoplay
import com.music.bitchord.playback.loadAutoplayTracks
import com.music.bitchord.playback.playSongs
import com.music.bitchord.playback.toMediaItem

internal suspend fun startRadioPlayback(
    song: Song,
    request: Int,
    context: Context,
    controller: MediaController,
    originalManualQueue: List<String>,
    playerDocked: Boolean,
    playRequestGeneration: MutableIntState,
    activeRadioSeed: MutableState<Pair<String, String>?>,
    showNowPlaying: MutableState<Boolean>,
) {
    // The seed takes its own title as radioName and is excluded from the loaded tracks.
    val seed = song.copy(radioName = song.title)
    val radio = loadAutoplayTracks(
        exclude = listOf(seed),
        startSong = seed,
        24,
    )

    if (radio.isFailure) {
        // Only the latest request shows the error; superseded requests return silently.
        if (request == playRequestGeneration.intValue) {
            Toast.makeText(context, R.string.couldnt_load_tracks, Toast.LENGTH_SHORT).show()
        }
        return
    }

    val radioTracks = radio.getOrDefault(emptyList())

    if (radioTracks.isEmpty()) {
        if (request == playRequestGeneration.intValue) {
            Toast.makeText(context, R.string.couldnt_load_tracks, Toast.LENGTH_SHORT).show()
        }
        return
    }

    // The manual queue is the media IDs of items not marked as autoplay, compared with the
    // snapshot passed in from before the load.
    val manualQueueAfterLoad = (0 until controller.mediaItemCount)
        .map { controller.getMediaItemAt(it) }
        .filterNot { it.getFromAutoplay() }
        .map { it.mediaId }
    if (request != playRequestGeneration.intValue ||
        manualQueueAfterLoad != originalManualQueue
    ) {
        return
    }

    controller.beginRadioQueue()
    val currentIndex = controller.currentMediaItemIndex
    val currentItem = controller.currentMediaItem
    // Removing the tail first keeps currentIndex valid for the head removal. Example: index 2 of 5
    // removes 3..5, then 0..2, leaving the seed alone at 0, with radio tracks added from 1.
    if (currentIndex >= 0 &&
        currentItem?.mediaId == song.videoId
    ) {
        if (currentIndex + 1 < controller.mediaItemCount) {
            controller.removeMediaItems(currentIndex + 1, controller.mediaItemCount)
        }
        if (currentIndex > 0) {
            controller.removeMediaItems(0, currentIndex)
        }
        controller.addMediaItems(1, radioTracks.map { it.toMediaItem() })
        activeRadioSeed.value = song.videoId to song.title
    } else {
        activeRadioSeed.value = null
        controller.playSongs(listOf(seed) + radioTracks, 0)
    }
    controller.commitRadioQueue()
    Toast.makeText(context, context.getString(R.string.radio_started, song.title), Toast.LENGTH_SHORT)
        .show()

    // When the player is not docked, opening the now-playing view shows the radio that was just
    // started.
    if (!playerDocked) showNowPlaying.value = true
}
