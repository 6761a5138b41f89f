/*
 * Runs one download by marking it running at zero progress, preparing it and transferring it, and
 * clearing or failing its state when an error occurs.
 */
package com.music.bitchord.download

import android.content.Context
import com.music.bitchord.data.DebugLog
import com.music.bitchord.data.model.Song
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun runDownload(song: Song, context: Context) {
    val videoId = song.videoId
    Downloads._active.update { it + (videoId to DownloadState.Running(0f)) }
    DownloadSession.running(videoId, 0f)
    try {
        val prepared = Downloads.prepare(context, song)
        DownloadSession.retitle(videoId, prepared.track)
        Downloads.transfer(context, song, prepared)
    } catch (cancelled: CancellationException) {
        Downloads.clear(videoId)
        throw cancelled
    } catch (t: Exception) {
        DebugLog.w("BitChord", "download failed for $videoId: ${t.message}", t)
        // Other errors are logged and stored as a failure with a readable message, and the
        // function returns normally.
        Downloads.fail(videoId, Downloads.friendly(t))
    }
}
