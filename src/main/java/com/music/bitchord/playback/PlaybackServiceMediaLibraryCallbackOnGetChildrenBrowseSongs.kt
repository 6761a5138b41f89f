/*
 * Fetches the songs of a browse page, or null when the repository call fails.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song

internal suspend fun loadBrowseSongs(browseId: String): List<Song>? {
    return YtMusicRepository.browseSongs(browseId).getOrNull()?.songs
}
