package com.music.bitchord.playback

import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.sources.SourceRegistry
import com.music.bitchord.data.sources.SourceResolver
import com.music.bitchord.data.sources.SourceStream
import com.music.bitchord.data.sources.StreamRequest
import com.music.bitchord.data.sources.TrackMatcher
import java.util.concurrent.ConcurrentHashMap

/**
 * The search for lossless copies of YouTube tracks that are already playing. The service [watch]es
 * a track once it has adopted the playing copy as the one to beat; the track's upgrade stays
 * pending until [lookAgain] finds a copy.
 */
object QualityUpgrade {
    /**
     * Video id to the target it was watched with. An entry leaves only when a lossless copy is
     * found for it.
     */
    private val watched = ConcurrentHashMap<String, TrackMatcher.Target>()

    /** Remembers what the playing [videoId] is, so that [lookAgain] can search for it. */
    fun watch(videoId: String, target: TrackMatcher.Target) {
        watched[videoId] = target
    }

    /** Whether [videoId] is watched and no copy was found for it yet. */
    fun isPending(videoId: String): Boolean = watched.containsKey(videoId)

    /**
     * A lossless copy of the watched [videoId], of [durationSec] length when the player knows it,
     * searched among the sources that can serve one; null when the quality does not ask for
     * lossless, the track is not watched or no source has it. A find settles the track.
     */
    suspend fun lookAgain(videoId: String, durationSec: Int?): SourceStream? {
        // Checked first, so a quality that does not keep lossless never searches and leaves the
        // watch in place.
        if (!AppSettings.playbackQuality.value.keepsLossless) return null
        val target = watched[videoId] ?: return null
        // The player's duration wins over the one watched with; with neither, the length is not
        // matched strictly.
        val length = durationSec ?: target.durationSec
        val sources = SourceRegistry.activeForPlayback().filter { it.kind.canServeLossless }
        // The two-argument remove drops only this target, so a newer watch of the same id made
        // during the search stays pending.
        return SourceResolver.bestAcross(
            sources, target.copy(durationSec = length), StreamRequest.Lossless, waitForAll = true,
            strictLength = length != null,
        ) { _, stream -> stream.format.isLossless == true }?.second?.also { watched.remove(videoId, target) }
    }
}
