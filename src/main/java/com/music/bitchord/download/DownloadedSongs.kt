/*
 * Builds the list of downloaded songs from saved metadata, keeping only entries whose stored file
 * still exists and forgetting the ids whose file is gone.
 */
package com.music.bitchord.download

import android.content.Context
import com.music.bitchord.data.model.Song

suspend fun downloadedSongs(context: Context): List<Song> {
    val metadata = Downloads._savedMetadata.value
    val found = mutableListOf<Song>()
    val seenUris = mutableSetOf<String>()
    metadata.forEach { (videoId, song) ->
        val uri = Downloads.toUri(song.uri)
        if (DownloadStore.exists(context, uri)) {
            // When several ids point at the same stored uri, only the first one met in metadata
            // order is listed.
            if (seenUris.add(song.uri)) {
                found += Song(
                    videoId = song.videoId,
                    title = song.title,
                    artist = song.artist,
                    thumbnailUrl = song.thumbnailUrl,
                    durationText = song.durationText,
                    albumName = song.albumName,
                    localUri = song.uri,
                    downloadFormat = song.downloadFormat,
                )
            }
        } else {
            // A missing file means the metadata is stale, so the id is forgotten instead of being
            // listed.
            Downloads.forget(videoId)
        }
    }
    return found
}
