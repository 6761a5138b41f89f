package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song

/**
 * Coroutine for [PlaybackService.MediaLibraryCallback.resolveMediaItems] that fetches the
 * first user playlist and returns its songs, or null if there is none.
 */
internal class FirstPlaylistSongsLambda {
    suspend fun invoke(): List<Song>? {
        val playlists = YtMusicRepository.userPlaylists().getOrNull().orEmpty()
        // Null here means the user has no playlists or the lookup failed.
        val first = playlists.firstOrNull() ?: return null
        // Same "VL"-prefixed then bare-id fallback as for a single playlist; null
        // when both fail.
        return YtMusicRepository.browseSongs("VL" + first.playlistId).getOrNull()
            ?.songs
            ?: YtMusicRepository.browseSongs(first.playlistId).getOrNull()?.songs
    }
}
