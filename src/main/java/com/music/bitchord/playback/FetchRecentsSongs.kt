/*
 * Returns recent songs from the repository, or null when that call fails.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song

internal suspend fun fetchRecentsSongs(): List<Song>? =
    YtMusicRepository.recents().getOrNull()
