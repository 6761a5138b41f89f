/*
 * Clears the uri's cached audio on the IO dispatcher, then on Main replaces the current item with
 * the declared one at the saved position.
 */
package com.music.bitchord.playback

import android.net.Uri
import androidx.media3.common.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlaybackService.replayAsManifest(
    uri: Uri?,
    mediaId: String,
    declared: MediaItem,
    position: Long,
) {
    // A null uri skips only the discard; the swap on Main still runs.
    if (uri != null) withContext(Dispatchers.IO) { discardReplayAudio(uri) }
    withContext(Dispatchers.Main) { replayAsManifestSeek(mediaId, declared, position) }
}
