package com.music.bitchord.data

import com.music.bitchord.data.model.Song

/**
     * Full track list of a browseId via songsPaged; fails if there are no tracks.
     */
    suspend fun allSongs(browseId: String): List<Song> = YtMusicRepository.songsPaged(browseId).ifEmpty {
        // An empty result is turned into an exception, so callers never receive an empty list.
        error("No tracks here")
    }
