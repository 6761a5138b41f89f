/*
 * Decides how to download a song. When the quality keeps lossless, an existing lossless file is
 * reused; otherwise a download route is chosen.
 */
package com.music.bitchord.download

import android.content.Context
import com.music.bitchord.data.DebugLog
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings

suspend fun prepareDownload(song: Song, context: Context): Downloads.Prepared {
    val quality = AppSettings.downloadQuality.value
    if (quality.keepsLossless) {
        // Extensions are tried in list order, and the first existing file wins; it is returned
        // with a null route.
        for (extension in Downloads.LOSSLESS_EXTENSIONS) {
            val existing = DownloadStore.existing(context, DownloadStore.fileNameFor(song, extension))
            if (existing != null) return Downloads.Prepared(song.videoId, song, null, existing)
        }
    }
    val route = Downloads.routeFor(song, quality)
    DebugLog.d(
        "BitChord",
        "downloading ${song.videoId} as .${route.extension} (${route.describe}, ${quality.label})",
    )
    return Downloads.Prepared(song.videoId, song, route, null)
}
