/*
 * Downloads a resolved stream for the track into the output, capping the bitrate at the quality's
 * maxKbps and forwarding progress callbacks.
 */
package com.music.bitchord.download

import com.music.bitchord.data.innertube.StreamResolver
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.DownloadQuality
import java.io.OutputStream

internal suspend fun fetchTrackTo(
    track: Song,
    stream: StreamResolver.Stream,
    quality: DownloadQuality,
    output: OutputStream,
    progress: (Long, Long?) -> Unit,
) {
    Downloader.fetch(track.videoId, stream, quality.maxKbps, output, progress)
}
