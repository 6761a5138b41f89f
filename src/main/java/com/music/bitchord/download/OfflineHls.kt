package com.music.bitchord.download

import android.content.Context
import android.net.Uri
import androidx.media3.common.util.UriUtil
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser

/** Saves an HLS stream for offline use (playlists read by media3's parser). */
object OfflineHls {
    /** Takes the best audio of the playlist at [url] and saves its segments as a package; returns its URI. */
    suspend fun save(
        context: Context, id: String, url: String, headers: Map<String, String>,
        onProgress: (Long, Long) -> Unit, lyrics: LyricsTag.Embeddable?, artwork: MediaTagger.Artwork?,
    ): Uri {
        val parser = HlsPlaylistParser()
        var playlist = parser.parse(Uri.parse(url), fetchManifest(url, headers).inputStream())
        if (playlist is HlsMultivariantPlaylist) {
            // A separate audio rendition when there is one, else the highest-bitrate variant.
            val next = playlist.audios.firstOrNull { it.url != null }?.url ?: playlist.variants.maxBy { it.format.bitrate }.url
            playlist = parser.parse(next, fetchManifest(next.toString(), headers).inputStream())
        }
        val media = playlist as HlsMediaPlaylist
        val parts = mutableListOf<ManifestPart>()
        var init: HlsMediaPlaylist.Segment? = null
        for (segment in media.segments) {
            // An init segment is written once, before the first segment that uses it.
            segment.initializationSegment?.takeIf { it !== init }?.let { init = it; parts += it.part(media.baseUri) }
            parts += segment.part(media.baseUri)
        }
        val first = media.segments.firstOrNull()?.url.orEmpty().substringBefore('?').substringAfterLast('.', "").lowercase()
        val extension = if (init != null || first !in setOf("ts", "aac")) "mp4" else first
        return savePackage(context, id, parts, extension, headers, onProgress, lyrics, artwork)
    }

    private fun HlsMediaPlaylist.SegmentBase.part(base: String) =
        ManifestPart(UriUtil.resolve(base, url), byteRangeOffset, byteRangeLength)
}
