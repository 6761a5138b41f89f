/*
 * Adapts YouTube Music to MusicSource. Search keeps only the track and top-track rows of a songs
 * search page, up to the limit, and ignores waitForAll. A stream comes from DownloadStream for
 * capped requests or from the playback resolver otherwise, and is wrapped as a lossy SourceStream.
 * Health is the time one suggestions query takes.
 */
package com.music.bitchord.data.sources

import com.music.bitchord.data.innertube.DownloadStream
import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.StreamResolver
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.searchPage
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.cancellation.CancellationException

/** YouTube Music as a source: its song search, and the stream [StreamResolver] finds (AAC or Opus, never lossless). */
class YouTubeSource(override val config: SourceConfig) : MusicSource {
    override suspend fun search(query: String, limit: Int, waitForAll: Boolean): List<Song> =
        searchPage(query, SearchFilter.SONGS).rows
            .mapNotNull { (it as? SearchResult.Track)?.song ?: (it as? SearchResult.TopTrack)?.song }
            .take(limit)

    override suspend fun stream(trackId: String, request: StreamRequest): SourceStream? {
        // A capped request takes the Opus stream under its ceiling; others the stream playback resolves.
        val stream = if (request is StreamRequest.Capped) {
            coroutineScope { DownloadStream(trackId, request.maxKbps).invoke(this) }
        } else {
            StreamResolver.resolveStream(trackId)
        }
        // Any mime other than audio/webm is labelled aac.
        val codec = if (stream.mime == "audio/webm") "opus" else "aac"
        // Only a Lossless request is marked belowRequest, since this stream is never lossless;
        // Best and Capped count as met.
        return SourceStream(
            url = stream.url,
            format = StreamFormat(codec = codec, bitrateKbps = stream.kbps, isLossless = false),
            belowRequest = request is StreamRequest.Lossless,
        )
    }

    override suspend fun health(): SourceHealth {
        val start = System.currentTimeMillis()
        return try {
            Innertube.searchSuggestions("music")
            SourceHealth.Reachable(System.currentTimeMillis() - start)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that a cancelled check is not reported as Unreachable.
            throw cancelled
        } catch (e: Exception) {
            // A null message falls back to the exception's class name.
            SourceHealth.Unreachable(e.message ?: e.javaClass.simpleName)
        }
    }
}
