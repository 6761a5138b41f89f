/*
 * Looks up a downloadable source stream for a track at the chosen quality, returning null when the
 * lookup throws.
 */
package com.music.bitchord.download

import com.music.bitchord.data.DebugLog
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.DownloadQuality
import com.music.bitchord.data.sources.SourceResolver
import com.music.bitchord.data.sources.SourceStream
import com.music.bitchord.data.sources.TrackMatcher
import com.music.bitchord.data.sources.forDownload
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun fetchSourceStream(
    track: Song,
    quality: DownloadQuality,
    timedOut: Ref.BooleanRef,
): SourceStream? {
    val stream = try {
        SourceResolver.forDownload(TrackMatcher.targetOf(track), SourceResolver.requestFor(quality))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (t: Exception) {
        DebugLog.w("BitChord", "source lookup failed for ${track.videoId}: ${t.message}")
        // A failed lookup is logged and then treated the same as finding no source.
        null
    }
    // The lookup finished, found or not, so it did not time out.
    timedOut.element = false
    return stream
}
