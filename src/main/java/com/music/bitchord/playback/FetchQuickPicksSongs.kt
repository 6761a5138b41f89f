/*
 * Returns quick-pick songs for recentsIds, or null when the repository result is a failure.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song

internal suspend fun fetchQuickPicksSongs(recentsIds: Set<String>): List<Song>? =
    YtMusicRepository.quickPicks(recentsIds).getOrNull()
