package com.music.bitchord.playback.smart

import com.music.bitchord.data.innertube.DownloadStream
import com.music.bitchord.data.settings.AppSettings
import kotlinx.coroutines.coroutineScope

/** The remote audio automix analysis reads for YouTube tracks. */
object AutomixAnalysisSource {
    /** The URL of [videoId]'s Opus stream under the playback quality's bitrate cap. */
    suspend fun opusUri(videoId: String): String =
        coroutineScope { DownloadStream(videoId, AppSettings.playbackQuality.value.maxKbps).invoke(this) }.url
}
