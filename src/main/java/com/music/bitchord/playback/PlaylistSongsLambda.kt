/*
 * Fetches a playlist's songs through the repository's browse call.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song

/**
 * Coroutine for the playlist case of [PlaybackService.MediaLibraryCallback.resolveMediaItems].
 */
internal class PlaylistSongsLambda(
    private val playlistId: String,
) {
    /**
     * Tries "VL" plus the id first, then the bare id if that gives null; null means both failed.
     */
    suspend fun invoke(): List<Song>? =
        YtMusicRepository.browseSongs("VL" + playlistId)
            .getOrNull()?.songs
            ?: YtMusicRepository.browseSongs(playlistId).getOrNull()?.songs
}
