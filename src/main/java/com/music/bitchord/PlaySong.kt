package com.music.bitchord

import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.music.bitchord.data.model.Song
import com.music.bitchord.playback.playSongs

/** Replaces the queue with a single song and starts it. */
fun playSong(
    controller: MediaController?,
    song: Song,
    playerDocked: Boolean,
    showNowPlaying: MutableState<Boolean>,
) {
    // Starts at index 0, the only song in the new queue.
    controller?.playSongs(listOf(song), 0)
    // Skipped when docked, matching playSongList.
    if (!playerDocked) showNowPlaying.value = true
}
