package com.music.bitchord.playback

import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.sources.SourceRegistry
import com.music.bitchord.data.sources.SourceResolver
import com.music.bitchord.data.sources.SourceStream
import com.music.bitchord.data.sources.StreamRequest
import com.music.bitchord.data.sources.TrackMatcher
import java.util.concurrent.ConcurrentHashMap

/**
 * Lossless copies of YouTube tracks that are already playing. The service [watch]es each track it
 * starts from YouTube while the playback quality asks for lossless; a lossless copy that arrives
 * after playback began is [offer]ed and stays pending until [lookAgain] hands it over.
 */
object QualityUpgrade {
    private val watched = ConcurrentHashMap<String, TrackMatcher.Target>()
    private val pending = ConcurrentHashMap<String, SourceStream>()

    /** Remembers what the playing [videoId] is, so that [lookAgain] can search for it. */
    fun watch(videoId: String, target: TrackMatcher.Target) {
        watched[videoId] = target
    }

    /** Keeps a lossless [stream] of [videoId] found too late to start playback with. */
    fun offer(videoId: String, stream: SourceStream) {
        pending[videoId] = stream
    }

    /** Whether a copy of [videoId] was offered and not yet handed over. */
    fun isPending(videoId: String): Boolean = pending.containsKey(videoId)

    /**
     * The pending copy of [videoId] if there is one, else a lossless copy searched for now among
     * the sources that can serve one, of [timeSeconds] length when the player knows it; null when
     * the quality does not ask for lossless, the track is not watched or no source has it.
     */
    suspend fun lookAgain(videoId: String, timeSeconds: Int?): SourceStream? {
        pending.remove(videoId)?.let { return it }
        if (!AppSettings.playbackQuality.value.keepsLossless) return null
        val target = watched[videoId] ?: return null
        val length = timeSeconds ?: target.durationSec
        val sources = SourceRegistry.activeForPlayback().filter { it.kind.canServeLossless }
        return SourceResolver.bestAcross(
            sources, target.copy(durationSec = length), StreamRequest.Lossless, waitForAll = true,
            strictLength = length != null,
        ) { _, stream -> stream.format.isLossless == true }?.second
    }
}
