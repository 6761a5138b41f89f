/*
 * Inserts songs into the controller's existing queue and shows a toast with the song count. With
 * no controller or an empty queue, it hands the list to play instead. New songs take the current
 * item's radioName.
 */
package com.music.bitchord

import android.content.Context
import android.widget.Toast
import androidx.media3.session.MediaController
import com.music.bitchord.data.model.Song
import com.music.bitchord.playback.autoplaySectionStart
import com.music.bitchord.playback.toMediaItem
import com.music.bitchord.playback.toSong

internal fun queueSongsOrPlay(
    controller: MediaController?,
    play: (songs: List<Song>, startIndex: Int) -> Unit,
    songs: List<Song>,
    playNext: Boolean,
    context: Context,
) {
    // A null controller or an empty queue leaves nothing to insert into, so the whole list starts
    // playing from index 0.
    if (controller == null || controller.mediaItemCount == 0) {
        play(songs, 0)
        return
    }

    // Example: current index 3 in a 4-item queue gives 4, which appends. coerceAtMost keeps the
    // index from passing the end.
    val insertAt = if (playNext) {
        (controller.currentMediaItemIndex + 1).coerceAtMost(controller.mediaItemCount)
    } else {
        controller.autoplaySectionStart()
    }
    val radioName = controller.currentMediaItem?.toSong()?.radioName
    controller.addMediaItems(
        insertAt,
        songs.map { it.copy(radioName = radioName).toMediaItem() },
    )
    val message = context.resources.getQuantityString(
        if (playNext) R.plurals.songs_will_play_next else R.plurals.songs_added_to_queue,
        songs.size,
        songs.size,
    )
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
