/*
 * Handles a playback failure in two phases: discard the uri's cached audio off the main thread,
 * then on Main either skip the item when giving up or replay it from the saved position.
 */
package com.music.bitchord.playback

import android.net.Uri
import androidx.media3.common.PlaybackException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun PlaybackService.skipOrRetry(
    uri: Uri?,
    givingUp: Boolean,
    verdict: String,
    error: PlaybackException,
    neverStarted: Boolean,
    attempts: Int,
    mediaId: String,
    position: Long,
) {
    // Short pause before cleaning up the source and either skipping or retrying.
    delay(350)
    if (uri != null) withContext(Dispatchers.IO) { discardAudioCache(uri) }

    // Giving up always returns here, so the retry below is never reached in that case.
    if (givingUp) {
        val skipMessage = skipReason(verdict, error, neverStarted, attempts)
        // If skipReason returns null, nothing is skipped and nothing is retried.
        if (skipMessage != null) {
            withContext(Dispatchers.Main) {
                skipUnplayable(this@skipOrRetry, mediaId, skipMessage)
            }
        }
        return
    }

    withContext(Dispatchers.Main) { retryFromPosition(this@skipOrRetry, mediaId, position) }
}
