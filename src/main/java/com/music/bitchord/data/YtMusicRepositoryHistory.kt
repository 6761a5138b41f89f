/*
 * Fetches history songs by delegating to YtMusicRepository.fetchHistory.
 */
package com.music.bitchord.data

import com.music.bitchord.data.model.Song

internal suspend fun historyCall(): List<Song> = YtMusicRepository.fetchHistory()
