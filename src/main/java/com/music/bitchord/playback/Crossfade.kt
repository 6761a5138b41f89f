package com.music.bitchord.playback

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.playback.smart.CrossfadeMode
import com.music.bitchord.playback.smart.SmartMix
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Blends the end of a track into the next one: the service's spare player starts the next item
 * silently and fades in while the player fades out, then [adopt] makes the spare the player. In
 * [CrossfadeMode.STANDARD] the fade takes the last seconds of the track; in [CrossfadeMode.SMART] an
 * analysis of both tracks ([SmartMix]) picks where the blend starts, how long it lasts, where the next
 * track comes in and at what rate, falling back to the standard fade when it cannot tell.
 */
internal class Crossfade(
    private val service: PlaybackService,
    private val adopt: (ExoPlayer, ExoPlayer) -> Unit,
) {
    private lateinit var scope: CoroutineScope
    private var watchJob: Job? = null
    private var fadeJob: Job? = null
    private var planJob: Job? = null
    /** The smart plan for the pair of tracks it was made for ("current>next"). */
    private var plan: Pair<String, SmartMix.Plan?>? = null

    fun isTransitioning(): Boolean = fadeJob?.isActive == true

    /** Watches the playing track while crossfade is on. */
    fun start(scope: CoroutineScope) {
        this.scope = scope
        watchJob = scope.launch {
            while (true) {
                delay(POLL_MS)
                watch()
            }
        }
    }

    fun stop() {
        watchJob?.cancel()
        planJob?.cancel()
        cancel()
    }

    /** Abandons a fade under way: the spare stops and the player plays on at full volume. */
    fun cancel() {
        val job = fadeJob ?: return
        fadeJob = null
        job.cancel()
        service.player?.volume = 1f
        service.spare?.run {
            stop()
            clearMediaItems()
            volume = 1f
            setPlaybackSpeed(AppSettings.playbackSpeed.value)
        }
    }

    private fun watch() {
        if (!AppSettings.crossfade.value || isTransitioning()) return
        val p = service.player ?: return
        val s = service.spare ?: return
        // A shuffled queue plays in an order of the player's own, and a repeated track has no next one.
        if (!p.isPlaying || p.shuffleModeEnabled || p.repeatMode == Player.REPEAT_MODE_ONE) return
        val nextIndex = p.nextMediaItemIndex.takeIf { it != C.INDEX_UNSET } ?: return
        val duration = p.duration.takeIf { it != C.TIME_UNSET && it > MIN_TRACK_MS } ?: return
        val position = p.currentPosition
        val smart = if (AppSettings.crossfadeMode.value == CrossfadeMode.SMART) {
            smartPlan(p, nextIndex, duration, position)
        } else {
            null
        }
        val startAt = smart?.outAtMs ?: (duration - STANDARD_FADE_MS)
        if (position < startAt) return
        val fadeMs = (smart?.fadeMs ?: STANDARD_FADE_MS).coerceAtMost(duration - position - END_MARGIN_MS)
        if (fadeMs < MIN_FADE_MS) return
        begin(p, s, nextIndex, fadeMs, smart)
    }

    /** The smart plan for what plays now and next, starting its analysis in time; null until it is known. */
    private fun smartPlan(p: ExoPlayer, nextIndex: Int, duration: Long, position: Long): SmartMix.Plan? {
        val outgoing = p.currentMediaItem ?: return null
        val incoming = p.getMediaItemAt(nextIndex)
        val key = outgoing.mediaId + ">" + incoming.mediaId
        plan?.takeIf { it.first == key }?.let { return it.second }
        if (duration - position > ANALYSIS_LEAD_MS || planJob?.isActive == true) return null
        planJob = scope.launch {
            val made = withContext(Dispatchers.IO) {
                runCatching { SmartMix.plan(service, outgoing, incoming, duration) }
                    .onFailure { TrackLog.d(TAG, "automix analysis failed: ${it.message}", outgoing.mediaId) }
                    .getOrNull()
            }
            plan = key to made
        }
        return null
    }

    private fun begin(p: ExoPlayer, s: ExoPlayer, nextIndex: Int, fadeMs: Long, smart: SmartMix.Plan?) {
        s.setMediaItems(service.queueOf(p), nextIndex, smart?.incomingStartMs ?: 0L)
        s.repeatMode = p.repeatMode
        s.volume = 0f
        s.setPlaybackSpeed(p.playbackParameters.speed * (smart?.incomingRate ?: 1f))
        s.prepare()
        s.play()
        val mediaId = p.currentMediaItem?.mediaId
        TrackLog.d(TAG, "crossfade of ${fadeMs}ms${if (smart != null) " (automix)" else ""}", mediaId)
        fadeJob = scope.launch {
            // The fade runs once the next track can play, in whatever time is left of this one.
            while (s.playbackState != Player.STATE_READY) {
                if (s.playerError != null || p.duration - p.currentPosition < MIN_FADE_MS + END_MARGIN_MS) {
                    TrackLog.d(TAG, "next track not ready for the crossfade", mediaId)
                    cancel()
                    return@launch
                }
                delay(FRAME_MS)
            }
            val length = fadeMs.coerceAtMost(p.duration - p.currentPosition - END_MARGIN_MS).coerceAtLeast(FRAME_MS)
            val started = SystemClock.elapsedRealtime()
            while (true) {
                val t = ((SystemClock.elapsedRealtime() - started).toFloat() / length).coerceIn(0f, 1f)
                // Equal-power curves keep the loudness even through the blend.
                p.volume = cos(t * PI / 2).toFloat()
                s.volume = sin(t * PI / 2).toFloat()
                if (t >= 1f) break
                delay(FRAME_MS)
            }
            fadeJob = null
            adopt(s, p)
        }
    }

    private companion object {
        const val TAG = "BitChord"
        const val POLL_MS = 250L
        const val FRAME_MS = 50L
        const val STANDARD_FADE_MS = 6_000L
        const val MIN_FADE_MS = 1_000L
        const val END_MARGIN_MS = 300L
        const val MIN_TRACK_MS = 30_000L
        const val ANALYSIS_LEAD_MS = 60_000L
    }
}
