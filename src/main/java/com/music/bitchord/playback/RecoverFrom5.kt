package com.music.bitchord.playback

import android.net.Uri
import androidx.media3.common.PlaybackException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private suspend fun PlaybackService.recoverFrom5(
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
    if (uri != null) withContext(Dispatchers.IO) { uri.recoverFromIo() }

    if (givingUp) {
        val skipMessage = skipReason(verdict, error, neverStarted, attempts)
        if (skipMessage != null) {
            withContext(Dispatchers.Main) {
                mediaId.recoverFromSkipNotice(skipMessage)
            }
        }
        return
    }

    withContext(Dispatchers.Main) { mediaId.recoverFromSeek(position) }
}
