package com.music.bitchord.download

import android.content.Context
import com.music.bitchord.data.DebugLog
import com.music.bitchord.data.model.Song
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update

// Body of a single download: adopts an existing file, saves an offline
// DASH/HLS package, or writes, tags and commits a single file.
internal suspend fun CoroutineScope.runTransfer(
    route: Downloads.Route,
    lyricsRef: Ref.ObjectRef<Deferred<LyricsTag.Embeddable?>?>,
    artworkRef: Ref.ObjectRef<Deferred<MediaTagger.Artwork?>?>,
    track: Song,
    context: Context,
    song: Song,
    id: String,
    pendingRef: Ref.ObjectRef<DownloadStore.Pending?>,
) {
    // Lyrics and artwork start now, in parallel with the download.
    if (
        route.taggable &&
            (route.offline != null || MediaTagger.carriesTags(route.extension))
    ) {
        // Both jobs start only when the result can carry tags, so the other paths never wait on
        // them.
        lyricsRef.element = async { lyricsToEmbed(track) }
        artworkRef.element = async { artworkToEmbed(track) }
    }
    // A total of zero makes the fraction NaN or infinite, since float division does not throw; a
    // negative total gives a negative fraction.
    val onProgress: (Long, Long) -> Unit = { done, total ->
        val fraction = done.toFloat() / total.toFloat()
        Downloads._active.update { it + (id to DownloadState.Running(fraction)) }
        DownloadSession.running(id, fraction)
    }

    val name = DownloadStore.fileNameFor(track, route.extension)
    val clash = DownloadStore.existing(context, name)
    // An existing file with the same name is recorded instead of downloaded again, and the lyrics
    // and artwork jobs already started are left unawaited.
    if (clash != null) {
        DebugLog.d("BitChord", "$name is already in Music; adopting it")
        Downloads.remember(song, track, clash)
        DownloadSession.done(id)
        Downloads.clear(id)
        return
    }
    // Offline DASH/HLS manifests are saved as a package rather than a single file.
    val offline = route.offline
    if (offline != null) {
        val packageUri =
            if (offline.dash) {
                // Lyrics and artwork are awaited before the package save begins, so that save
                // waits for both fetches; when the route is not taggable both are null.
                OfflineDash.save(context, id, offline.url, offline.headers, onProgress, lyricsRef.element?.await(), artworkRef.element?.await())
            } else {
                OfflineHls.save(context, id, offline.url, offline.headers, onProgress, lyricsRef.element?.await(), artworkRef.element?.await())
            }
        Downloads.remember(song, track, packageUri, route.downloadFormat)
        DownloadSession.done(id)
        Downloads.clear(id)
        DebugLog.d("BitChord", "saved offline ${if (offline.dash) "DASH" else "HLS"} package for $name")
        return
    }

    val pending = DownloadStore.begin(context, name, route.mimeType)
    // pendingRef is set before writing so the caller can still reach the pending entry if the
    // write or tagging fails; it is cleared only after commit succeeds.
    pendingRef.element = pending
    pending.openStream().use { out -> route.write(out, onProgress) }

    // The bytes are written; wait for the lyrics and cover fetched in parallel.
    val lyrics = lyricsRef.element?.await()
    val artwork = artworkRef.element?.await()

    // Embed before the file is published, so it only ever becomes visible
    // already fully tagged.
    MediaTagger.embed(context, pending.tagUri, track, route.extension, lyrics, artwork)
    val saved = pending.commit()
    pendingRef.element = null

    Downloads.remember(song, track, saved, route.downloadFormat)
    DownloadSession.done(id)
    Downloads.clear(id)
    DebugLog.d("BitChord", "saved $name")
}
