package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song

/**
 * A null result from the first call, whether from failure or missing songs, falls through to the
 * bare ID; null means both attempts gave nothing.
 */
internal suspend fun loadPlaylistSongs(playlistId: String): List<Song>? {
    // Try the "VL"-prefixed browse ID first, then the bare playlist ID
    return YtMusicRepository.browseSongs("VL$playlistId").getOrNull()?.songs
        ?: YtMusicRepository.browseSongs(playlistId).getOrNull()?.songs
}
