package com.music.bitchord

import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.music.bitchord.data.model.Song
import com.music.bitchord.playback.playSongs

/** Replaces the queue with every song in a list, optionally opening now playing. */
fun playSongList(
    controller: MediaController?,
    songs: List<Song>,
    index: Int,
    playerDocked: Boolean,
    showNowPlaying: MutableState<Boolean>,
) {
    // With a null controller nothing plays, yet now playing may still open.
    controller?.playSongs(songs, index)
    // When the player is docked it is already visible, so the now playing screen is not forced
    // open.
    if (!playerDocked) showNowPlaying.value = true
}
