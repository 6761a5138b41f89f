package com.music.bitchord.download

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.exoplayer.dash.manifest.DashManifestParser
import androidx.media3.exoplayer.dash.manifest.RangedUri
import androidx.media3.exoplayer.dash.manifest.Representation

/** Saves a DASH stream for offline use (the manifest read by media3's parser). */
object OfflineDash {
    /** Takes the highest-bitrate audio of each period of the manifest at [url] and saves it as a package; returns its URI. */
    suspend fun save(
        context: Context, id: String, url: String, headers: Map<String, String>,
        onProgress: (Long, Long) -> Unit, lyrics: LyricsTag.Embeddable?, artwork: MediaTagger.Artwork?,
    ): Uri {
        val manifest = DashManifestParser().parse(Uri.parse(url), fetchManifest(url, headers).inputStream())
        val parts = (0 until manifest.periodCount).flatMap { p ->
            val representation = manifest.getPeriod(p).adaptationSets
                .filter { it.type == C.TRACK_TYPE_AUDIO }
                .flatMap { it.representations }
                .maxBy { it.format.bitrate }
            val base = representation.baseUrls.first().url
            val index = representation.index
            if (representation is Representation.SingleSegmentRepresentation || index == null) {
                // One file holds init, index and media alike.
                listOf(ManifestPart(base, 0, -1))
            } else {
                val first = index.firstSegmentNum
                val count = index.getSegmentCount(manifest.getPeriodDurationUs(p))
                (listOfNotNull(representation.initializationUri) + (first until first + count).map { index.getSegmentUrl(it) })
                    .map { it.part(base) }
            }
        }
        return savePackage(context, id, parts, "mp4", headers, onProgress, lyrics, artwork)
    }

    private fun RangedUri.part(base: String) = ManifestPart(resolveUriString(base), start, if (length == C.LENGTH_UNSET.toLong()) -1 else length)
}
