/*
 * Turns JioSaavn search results into Songs and each track id into a playable stream URL. Search
 * maps every service result to a Song keyed through SourceRegistry.trackKey. Stream first loads
 * the song's details, chooses a bitrate label from the request and the qualities the song lists,
 * then exchanges the encrypted media URL for an auth token whose URL is played. Health times a
 * one-result search.
 */
package com.music.bitchord.data.jiosaavn

import com.music.bitchord.data.model.Song
import com.music.bitchord.data.sources.MusicSource
import com.music.bitchord.data.sources.SourceConfig
import com.music.bitchord.data.sources.SourceHealth
import com.music.bitchord.data.sources.SourceRegistry
import com.music.bitchord.data.sources.SourceStream
import com.music.bitchord.data.sources.StreamFormat
import com.music.bitchord.data.sources.StreamRequest
import kotlin.coroutines.cancellation.CancellationException

/**
 * JioSaavn as a source: AAC at 320 kbps or less, and FLAC for the songs it lists as lossless. One
 * API answers every search, so [search] has nothing more to wait for.
 */
class JioSaavnSource(override val config: SourceConfig) : MusicSource {
    private val service = JioSaavnService(config.baseUrl)

    override suspend fun search(query: String, limit: Int, waitForAll: Boolean): List<Song> =
        service.search(query, limit).map { item ->
            val info = item.moreInfo
            // Duration is in seconds, e.g. "245" becomes "4:05"; unparsable durations give null.
            // LOSSLESS outranks HIGH when both are listed.
            Song(
                videoId = SourceRegistry.trackKey(configId, item.id),
                title = unescape(item.title),
                artist = info.artistMap.primaryArtists.joinToString(", ") { unescape(it.name) },
                thumbnailUrl = item.image.ifEmpty { null },
                durationText = info.duration.toIntOrNull()?.let { "%d:%02d".format(it / 60, it % 60) },
                albumName = unescape(info.album).ifEmpty { null },
                isExplicit = item.isExplicit,
                sourceQuality = if (info.lossless == "true") "LOSSLESS" else if (info.has320 == "true") "HIGH" else null,
            )
        }

    override suspend fun stream(trackId: String, request: StreamRequest): SourceStream? {
        // An id the service has no details for gives no stream.
        val item = service.details(trackId) ?: return null
        val lossless = item.moreInfo.lossless == "true"
        // Without 320 listed, the ladder starts at 160, so Best asks for "160".
        val lossy = if (item.moreInfo.has320 == "true") LOSSY_KBPS else LOSSY_KBPS.drop(1)
        val bitrate = when (request) {
            // Capped takes the first rung at or under the cap, e.g. 128 gives "96"; a cap below 12
            // falls back to the lowest rung, "12".
            StreamRequest.Lossless, StreamRequest.Best -> if (lossless) "flac" else "${lossy.first()}"
            is StreamRequest.Capped -> "${lossy.firstOrNull { it <= request.maxKbps } ?: lossy.last()}"
        }
        val token = service.authToken(item.moreInfo.encryptedMediaUrl, bitrate)
        // A refused token comes back as `"auth_url": false`.
        if (!token.authUrl.startsWith("http")) return null
        // The token's type, not the requested label, decides the codec, so a Lossless request
        // answered with mp4 is flagged belowRequest.
        val isFlac = token.type == "flac"
        return SourceStream(
            url = token.authUrl,
            format = StreamFormat(
                codec = if (isFlac) "flac" else "aac",
                bitrateKbps = token.bitrate.toIntOrNull(),
                isLossless = isFlac,
            ),
            belowRequest = request is StreamRequest.Lossless && !isFlac,
            durationSec = item.moreInfo.duration.toIntOrNull(),
        )
    }

    /**
     * Latency is the elapsed milliseconds of one search; cancellation is rethrown rather than
     * reported as unreachable.
     */
    override suspend fun health(): SourceHealth {
        val start = System.currentTimeMillis()
        return try {
            service.search("music", 1)
            SourceHealth.Reachable(System.currentTimeMillis() - start)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            SourceHealth.Unreachable(e.message ?: e.javaClass.simpleName)
        }
    }

    /** The entities JioSaavn escapes in names. */
    private fun unescape(text: String) =
        text.replace("&quot;", "\"").replace("&#039;", "'").replace("&amp;", "&")

    private companion object {
        /** The lossy bitrates JioSaavn serves, best first. */
        val LOSSY_KBPS = listOf(320, 160, 96, 48, 12)
    }
}
