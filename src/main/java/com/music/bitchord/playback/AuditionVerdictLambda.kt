/*
 * Captures the audition player, swap point and stream for later use by the service's verdict
 * check.
 */
package com.music.bitchord.playback

import androidx.media3.exoplayer.ExoPlayer
import com.music.bitchord.data.sources.SourceStream

/** Coroutine inside [PlaybackService.auditionUpgrade] that reads the audition's verdict. */
internal class AuditionVerdictLambda(
    private val service: PlaybackService,
    private val audition: ExoPlayer,
    private val at: PlaybackService.SwapPoint,
    private val stream: SourceStream,
) {
    /**
     * Only the swap point's duration is forwarded.
     */
    suspend fun invoke() = service.auditionVerdict(audition, at.duration, stream)
}
