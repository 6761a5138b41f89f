package com.music.bitchord.playback

import android.net.Uri
import com.music.bitchord.data.NerdStats
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.sources.SourceStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Asks [QualityUpgrade] again for a better copy of the track. */
internal suspend fun PlaybackService.betterCopyLookup(videoId: String, durationSec: Int?): SourceStream? =
    QualityUpgrade.lookAgain(videoId, durationSec)

/**
 * Background search for a better copy of a track that's already playing. A shelved candidate is
 * swapped in directly; otherwise the cached copy is checked first and a better copy is looked up
 * on the IO dispatcher.
 */
internal suspend fun PlaybackService.lookForBetterCopy(mediaId: String, shelved: SourceStream?, uri: Uri?) {
    // A shelved candidate skips the timing and cache checks, and the race end is still recorded
    // even if the swap throws.
    if (shelved != null) {
        TrackLog.d("BitChord", "re-offering the upgrade already proved for $mediaId")
        NerdStats.onLosslessRaceStart(mediaId)
        try {
            swapIn(mediaId, shelved)
        } finally {
            NerdStats.onLosslessRaceEnd(mediaId)
        }
        return
    }

    // Waits at most 8 seconds; on timeout durationSec is null and the lookup still goes on.
    val durationSec = withTimeoutOrNull(8_000) { durationSecLookup(mediaId) }
    // Unless an upgrade is already pending, the cached track has to be adopted before searching on.
    if (!QualityUpgrade.isPending(mediaId)) {
        // Without a cached uri there is nothing to adopt, so the search stops.
        val cachedUri = uri ?: return
        if (!adoptCachedTrack(mediaId, cachedUri, durationSec)) return
    }
    val better = withContext(Dispatchers.IO) {
        betterCopyLookup(mediaId, durationSec)
    } ?: return
    // The race end is recorded here whether or not the swap throws.
    try {
        swapIn(mediaId, better)
    } finally {
        NerdStats.onLosslessRaceEnd(mediaId)
    }
}
