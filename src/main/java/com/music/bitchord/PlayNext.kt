/*
 * Inserts a song right after the current queue item and copies the current item's radio name onto
 * it.
 */
package com.music.bitchord

import androidx.media3.session.MediaController
import com.music.bitchord.data.model.Song
import com.music.bitchord.playback.toMediaItem
import com.music.bitchord.playback.toSong

/** Inserts [song] directly after the active item. */
fun playNext(controller: MediaController?, song: Song) {
    controller?.apply {
        val inheritedRadio = currentMediaItem?.toSong()?.radioName
        // The cap keeps the insert position at most mediaItemCount, which is the last valid insert
        // index.
        addMediaItem(
            (currentMediaItemIndex + 1).coerceAtMost(mediaItemCount),
            song.copy(radioName = inheritedRadio).toMediaItem(),
        )
    }
}
