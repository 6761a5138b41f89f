/*
 * Fetches the songs under one browse id from the repository.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song

/**
 * Coroutine for the browse case of [PlaybackService.MediaLibraryCallback.resolveMediaItems].
 */
internal class BrowseSongsLambda(
    private val browseId: String,
) {
    /**
     * A failed fetch yields null rather than an error.
     */
    suspend fun invoke(): List<Song>? =
        YtMusicRepository.browseSongs(browseId)
            .getOrNull()?.songs
}
