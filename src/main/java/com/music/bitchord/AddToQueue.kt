package com.music.bitchord

import androidx.media3.session.MediaController
import com.music.bitchord.data.model.Song
import com.music.bitchord.playback.autoplaySectionStart
import com.music.bitchord.playback.toMediaItem
import com.music.bitchord.playback.toSong

/** Adds [song] to the queue ahead of the autoplay section, keeping the current radio name. */
fun addToQueue(controller: MediaController?, song: Song) {
    controller?.apply {
        // A null controller makes this a no-op; with no current item the inherited radio name is
        // null.
        val inheritedRadio = currentMediaItem?.toSong()?.radioName
        // Inserted at the autoplay section start so autoplayed tracks stay after manually queued
        // ones.
        addMediaItem(
            autoplaySectionStart(),
            song.copy(radioName = inheritedRadio).toMediaItem(),
        )
    }
}
